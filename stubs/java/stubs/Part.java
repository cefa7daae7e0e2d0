package stubs;

import org.apache.http.impl.bootstrap.ServerBootstrap;

/**
 * One group of outside servers that the backend stand-in plays (common, customer, dealer). A part registers its
 * request handlers on the server before it starts; it answers from the data set in {@link BackendStub#dataDir()}.
 */
public interface Part {

	/**
	 * Registers the handlers of this part.
	 *
	 * @param stub   the stand-in, for its data folder, base URL and shared helpers
	 * @param server the server being built: register handlers with {@code server.registerHandler("/path/*", handler)}
	 * @throws Exception when the data set cannot be read
	 */
	void register(BackendStub stub, ServerBootstrap server) throws Exception;
}
