/*
 * Describes one entry in a list of available updates: campaign and update names, release note,
 * size, install time, download URL, update type and a downloaded flag. Each value is a JavaFX
 * property, so list or table cells can bind to it.
 */
package com.callemex.toolbox.customer.beans;

import com.callemex.toolbox.customer.constants.UpdateType;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class UpdateListBean {

    private StringProperty campaignName = new SimpleStringProperty();
    private StringProperty updateName = new SimpleStringProperty();
    private StringProperty releaseNote = new SimpleStringProperty();
    /**
     * Paired with fileSizeString below, but the two are separate properties with no binding
     * between them, so setting the KB value leaves the text unchanged unless the caller updates
     * both.
     */
    private LongProperty fileSizeKB = new SimpleLongProperty();
    private StringProperty fileSizeString = new SimpleStringProperty();
    /**
     * Same pairing as the file size: installTimeMinString is not derived from this value.
     */
    private LongProperty installTimeMin = new SimpleLongProperty();
    private StringProperty installTimeMinString = new SimpleStringProperty();
    private StringProperty downloadUrl = new SimpleStringProperty();
    private ObjectProperty<UpdateType> updateType = new SimpleObjectProperty<>();
    /**
     * Starts false, while the other properties start at their JavaFX defaults: null for the
     * strings and the type, 0 for the longs.
     */
    private BooleanProperty downloadedProperty = new SimpleBooleanProperty(false);

    public StringProperty campaignNameProperty() {
        return campaignName;
    }

    public StringProperty updateNameProperty() {
        return updateName;
    }

    public StringProperty releaseNoteProperty() {
        return releaseNote;
    }

    public LongProperty fileSizeKBProperty() {
        return fileSizeKB;
    }

    public StringProperty fileSizeStringProperty() {
        return fileSizeString;
    }

    public LongProperty installTimeMinProperty() {
        return installTimeMin;
    }

    public StringProperty installTimeMinStringProperty() {
        return installTimeMinString;
    }

    public StringProperty downloadUrlProperty() {
        return downloadUrl;
    }

    public ObjectProperty<UpdateType> updateTypeProperty() {
        return updateType;
    }

    public BooleanProperty downloadedProperty() {
        return downloadedProperty;
    }

}
