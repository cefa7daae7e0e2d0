/*
 * Builds one Guice injector from GuiceModule on the first call and returns that same injector on
 * every later call.
 */
package com.callemex.toolbox.dealer.guice;

import com.google.inject.Guice;
import com.google.inject.Injector;

public class GuiceInjector {

	private static Injector globalInjector;

	private GuiceInjector() {

	}

	public static Injector getGlobalInjector() {
		if (globalInjector == null) {
			globalInjector = Guice.createInjector(new GuiceModule());
		}
		return globalInjector;
	}

}
