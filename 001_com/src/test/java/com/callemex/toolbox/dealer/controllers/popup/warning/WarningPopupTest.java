package com.callemex.toolbox.dealer.controllers.popup.warning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.transverse.FxTestSupport;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

/**
 * Warning popup: it shows the title and text it is given and answers true on confirm, false on cancel.
 */
class WarningPopupTest {

	@Test
	void confirmAnswersTrueCancelAnswersFalse() throws Exception {
		// Called only for its setup; the returned backend is not used here.
		DealerSignIn.backend();
		Properties messages = FxTestSupport.messages();
		assertEquals(Boolean.TRUE, answer("warningPopupConfirmButton", messages));
		assertEquals(Boolean.FALSE, answer("warningPopupCancelButton", messages));
	}

	private static Boolean answer(String button, Properties messages) throws Exception {
		// The answer is set on the FX thread and read here; null means not yet answered.
		AtomicReference<Boolean> answer = new AtomicReference<>();
		SimpleBooleanProperty opened = new SimpleBooleanProperty(true);
		Scene owner = DealerSignIn.window();
		// the popup waits until it closes
		Platform.runLater(() -> answer.set(new WarningPopupManager(owner).showWarningPopup("en", owner, opened,
				"screen.popup.warning.title", "screen.popup.warning.description")));
		assertTrue(FxTestSupport.waitFor(() -> DealerSignIn.find(button) != null, Duration.ofSeconds(20)), "popup shown");
		FxTestSupport.onFx(() -> {
			assertEquals(messages.getProperty("screen.popup.warning.title"), DealerSignIn.<Label>find("warningPopupTitle").getText());
			assertEquals(messages.getProperty("screen.popup.warning.description"), DealerSignIn.<Label>find("warningPopupMessage").getText());
			DealerSignIn.<Button>find(button).fire();
			return null;
		});
		// showWarningPopup returns, and the answer is set, only after the popup closes.
		assertTrue(FxTestSupport.waitFor(() -> answer.get() != null, Duration.ofSeconds(10)), "popup answered");
		// The button being gone confirms the popup closed.
		assertFalse(FxTestSupport.onFx(() -> DealerSignIn.find(button) != null));
		return answer.get();
	}
}
