package com.callemex.toolbox.customer.entity.displaymap;

import com.callemex.toolbox.transverse.utils.Utf8ResourceBundleControl;

import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the base entity used to display elements in the TableView.
 *
 */
public abstract class DisplayMapEntity {
	/** The logger of the class. */
	protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	/** Checkbox matching the selected state. */
	protected BooleanProperty selectedProperty = new SimpleBooleanProperty(false);

	/** Used to trigger the selected listener or not. */
	protected boolean triggerSelectionListener = true;

	/** The value displayed in the "Required update size" column. */
	protected StringProperty updateSizeToshow = new SimpleStringProperty();

	/** The size of the element which root the updatable regions. */
	protected long packageSize;

	/** The current language used in screens. */
	protected String screenLanguage;

	/** The property which represents the size unit in the "Required update size" column */
	protected StringProperty sizeUnit = new SimpleStringProperty();

	/** The name of the element. */
	protected StringProperty updateNameProperty = new SimpleStringProperty();

	/** The messages bundle. */
	private ResourceBundle messagesBundle;

	/** The list of packages to download. */
	protected List<PackageToDownloadEntity> listOfPackageToDownload;

	/**
	 * Retrieves the message specified by its key.
	 *
	 * @param key
	 *            : the key of the message
	 * @param language
	 *            the language to use through application
	 * @return the displayed message
	 */
	protected String getMessage(String key, String language) {
		// Bundle initialization
		if (messagesBundle == null) {
			// The bundle is loaded once with the first language passed; later calls with another
			// language still use it.
			messagesBundle = ResourceBundle.getBundle("messages_" + language, new Utf8ResourceBundleControl());
		}
		if (messagesBundle.containsKey(key)) {
			return messagesBundle.getString(key);
		}
		// A missing key returns the key itself, so the UI shows the key instead of failing.
		return key;
	}

	public StringProperty sizeUnitProperty() {
		return sizeUnit;
	}

	public List<PackageToDownloadEntity> getListOfPackageToDownload() {
		return listOfPackageToDownload;
	}

	public void setListOfPackageToDownload(List<PackageToDownloadEntity> listOfPackageToDownload) {
		this.listOfPackageToDownload = listOfPackageToDownload;
	}

	public StringProperty updateNameProperty() {
		return updateNameProperty;
	}

	public StringProperty updateSizeToshowProperty() {
		return updateSizeToshow;
	}

	public BooleanProperty selectedProperty() {
		return selectedProperty;
	}

	public long getPackageSize() {
		return packageSize;
	}
}
