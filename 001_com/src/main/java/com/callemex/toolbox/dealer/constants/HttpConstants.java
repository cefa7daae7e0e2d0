package com.callemex.toolbox.dealer.constants;

/**
 * The Class HttpConstants.
 */
public class HttpConstants {

	/**
	 * The Class HttpHeadersConstants.
	 */
	public class HttpHeadersConstants {
		
		/** The Constant ACCEPT_RANGE_HEADER. */
		public static final String ACCEPT_RANGE_HEADER = "Accept-Ranges";
		
		/** The Constant CONTENT_LENGTH_HEADER. */
		public static final String CONTENT_LENGTH_HEADER = "Content-Length";
		
		/** The Constant CONTENT_MD5. */
		public static final String CONTENT_MD5 = "Content-MD5";
		
		/** The Constant X_GOOG_HASH. */
		public static final String X_GOOG_HASH = "x-goog-hash";
		/** The Constant EXTERNAL_TOKEN_HEADER. */
		public static final String EXTERNAL_TOKEN_HEADER = "ExternalToken";

		/** Application id header. */
		public static final String APPLICATION_ID_HEADER = "applicationId";

		/** Header Content-Type. */
		public static final String CONTENT_TYPE_HEADER = "Content-Type";

		/**
		 * Header names are compared case-insensitively by HTTP, but the spelling is kept exactly
		 * as the backend expects.
		 */
		public static final String AUTHORIZATION = "Authorization";
		public static final String API_KEY_HEADER = "apiKey";

		/** The Constructor. */
		private HttpHeadersConstants() { // Do nothing

		}
	}
}
