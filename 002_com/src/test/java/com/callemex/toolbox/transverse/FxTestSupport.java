package com.callemex.toolbox.transverse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;
import stubs.BackendStub;

/**
 * Test support shared by both programs' tests: the backend stand-in on the port the programs' configurations name,
 * and the JavaFX toolkit, each started once per test run.
 */
public final class FxTestSupport {

	/**
	 * Shared by every test in the JVM. It is set once, under the class lock in backend(), and
	 * never cleared.
	 */
	private static BackendStub backend;

	/**
	 * Platform.startup throws IllegalStateException when the toolkit is already running, so this
	 * flag makes sure it is called only once.
	 */
	private static boolean fxStarted;

	private FxTestSupport() {
	}

	/**
	 * Starts the backend stand-in on {@link BackendStub#DEFAULT_PORT} once for the whole test run.
	 *
	 * @return the running stand-in
	 * @throws Exception when it can't start
	 */
	public static synchronized BackendStub backend() throws Exception {
		// Tests of both programs reach this check, but the lock lets only the first caller start
		// the backend.
		if (backend == null) {
			backend = BackendStub.start(BackendStub.DEFAULT_PORT);
			// No test stops the backend, so the hook stops it when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
		}
		return backend;
	}

	/**
	 * Starts the JavaFX toolkit once; it stays up when windows close, as the programs set it.
	 */
	public static synchronized void startFx() {
		if (!fxStarted) {
			// Without this, closing the last window would shut the toolkit down, and later tasks
			// queued by onFx would no longer run.
			Platform.startup(() -> Platform.setImplicitExit(false));
			fxStarted = true;
		}
	}

	/**
	 * Runs a task on the JavaFX thread and waits for its result.
	 *
	 * @param task the task
	 * @param <T> its result type
	 * @return its result
	 * @throws Exception what the task threw, or a time-out after 30 s
	 */
	public static <T> T onFx(Callable<T> task) throws Exception {
		// Platform.runLater throws when the toolkit has not started, so it is started first.
		startFx();
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		// A failure inside the task arrives wrapped in ExecutionException. After 30 s a
		// TimeoutException is thrown, and the task is left queued or running.
		return future.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Waits until a condition holds, checking it on the JavaFX thread.
	 *
	 * @param condition the condition
	 * @param timeout how long to wait
	 * @return true when it held before the time-out
	 * @throws Exception when the check itself fails
	 */
	public static boolean waitFor(BooleanSupplier condition, Duration timeout) throws Exception {
		// nanoTime is used so that changes to the wall clock do not shorten or stretch the wait. A
		// zero or negative timeout returns false without checking even once.
		long end = System.nanoTime() + timeout.toNanos();
		while (System.nanoTime() < end) {
			// Each check waits on onFx, so a check that blocks can overrun the timeout by up to 30
			// s.
			if (onFx(condition::getAsBoolean)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * Starts a JavaFX application in this JVM the way the JavaFX launcher does: built on the JavaFX thread,
	 * {@code init()} on the calling thread, then {@code start(Stage)} with a new primary stage on the JavaFX thread.
	 *
	 * @param type the application class
	 * @param <A> its type
	 * @return the started application
	 * @throws Exception what {@code init()} or {@code start(Stage)} threw
	 */
	public static <A extends Application> A launch(Class<A> type) throws Exception {
		// The instance is built on the JavaFX thread, because an application's constructor may
		// create controls.
		A application = onFx(() -> type.getDeclaredConstructor().newInstance());
		// As with the launcher, init() runs off the JavaFX thread, so it must not create stages.
		application.init();
		onFx(() -> {
			// A Stage can only be created on the JavaFX thread.
			application.start(new Stage());
			return null;
		});
		return application;
	}

	/**
	 * @return the English messages of the program whose resources are on the classpath, as its controllers hand them
	 *         to the services
	 * @throws IOException when they can't be read
	 */
	public static Properties messages() throws IOException {
		Properties messages = new Properties();
		// Reading through a UTF-8 Reader avoids Properties.load(InputStream), which assumes
		// ISO-8859-1. When the resource is absent, the stream is null and this fails with
		// NullPointerException instead of IOException.
		try (Reader in = new InputStreamReader(FxTestSupport.class.getResourceAsStream("/messages_en.properties"), StandardCharsets.UTF_8)) {
			messages.load(in);
		}
		return messages;
	}
}
