package com.callemex.toolbox.dealer.listeners;

import javafx.scene.web.WebView;

/**
 * The dealer's name for the listener that opens the links clicked in a web view in the system browser; the
 * customer's {@link com.callemex.toolbox.customer.utils.HyperlinkRedirectListener} does the work.
 */
public class HyperlinkRedirectListener extends com.callemex.toolbox.customer.utils.HyperlinkRedirectListener {

	/**
	 * @param webView the web view whose links open in the system browser
	 */
	public HyperlinkRedirectListener(WebView webView) {
		// All the behaviour comes from the customer listener; this constructor only passes the web
		// view on.
		super(webView);
	}
}
