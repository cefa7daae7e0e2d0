/*
 * Listens to a String property and rewrites each new non-blank value in upper or lower case, then
 * writes the result back to a Text node or, when none was given, to a Labeled control. The write
 * runs later on the JavaFX application thread. The triggerListener flag is cleared before that
 * write and set again only after it, so the change the write itself fires is ignored instead of
 * being transformed a second time.
 */
package com.callemex.toolbox.customer.listeners;

import com.callemex.toolbox.customer.model.TextTransformType;

import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Labeled;
import javafx.scene.text.Text;

import org.apache.commons.lang.StringUtils;

public class UpperCaseListener implements ChangeListener<String> {

    private Labeled labeled;
    private Text text;
    private TextTransformType textTransformType;
    private boolean triggerListener;  // Guards against re-entry while the transformed text is applied

    public UpperCaseListener(boolean triggerListener) {
        this.triggerListener = triggerListener;
    }

    /**
     * triggerListener starts true here, so the listener transforms changes from the start.
     */
    public UpperCaseListener(Labeled labeled,
                             TextTransformType textTransformType) {
        this.labeled = labeled;
        this.textTransformType = textTransformType;
        this.triggerListener = true;
    }

    public UpperCaseListener(Text text,
                             TextTransformType textTransformType) {
        this.text = text;
        this.textTransformType = textTransformType;
        this.triggerListener = true;
    }

    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // Null, empty or blank values pass through untouched and leave the flag as it was.
        // Example: "abc" with UPPERCASE becomes "ABC".
        if (triggerListener && StringUtils.isNotBlank(newValue)) {
            // Cleared first, so that when setText("ABC") fires this listener again, the nested
            // call sees false and does nothing.
            triggerListener = false;
            String transformedText;
            switch (textTransformType) {
                case UPPERCASE:
                    // Locale.ENGLISH keeps the case mapping the same whatever the default locale
                    // is.
                    transformedText = newValue.toUpperCase(Locale.ENGLISH);
                    break;
                case LOWERCASE:
                    transformedText = newValue.toLowerCase(Locale.ENGLISH);
                    break;
                default:
                    transformedText = newValue;
                    break;
            }
            // The flag is restored inside the same runnable, right after setText, so the next real
            // change is transformed again. Text takes priority when both targets are set; if
            // neither is set, nothing is written but the flag is still reset.
            Platform.runLater(() -> {
                if (text != null) {
                    text.setText(transformedText);
                } else if (labeled != null) {
                    labeled.setText(transformedText);
                }
                triggerListener = true;
            });
        }
    }

}
