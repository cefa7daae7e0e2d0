package com.callemex.toolbox.dealer.entity;

import com.callemex.toolbox.dealer.constants.UpdatesType;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

import org.apache.commons.lang3.StringUtils;

/**
 * One update row. Observable fields are exposed as properties for UI binding; the others are plain
 * values.
 */
public class UpdatesListDescriptionEntity implements UpdateListEntity {

	private String updateName;
	private String warningMessage;
	private boolean updateAvailable;
	private int position;
	private String fileSize;
	private long fileSizeBytes;
	/**
	 * Starts false, so no update is selected by default.
	 */
	private SimpleBooleanProperty selected = new SimpleBooleanProperty(false);
	private String downloadURL;
	private int ccsType;
	private boolean downloading;
	private SimpleBooleanProperty itemProcessing = new SimpleBooleanProperty(false);
	/**
	 * Holds a progress value that starts at 0.
	 */
	private DoubleProperty itemProcessProgression = new SimpleDoubleProperty(0);
	private SimpleBooleanProperty downloaded = new SimpleBooleanProperty(false);
	private SimpleBooleanProperty reportedConfirm = new SimpleBooleanProperty(false);
	private SimpleBooleanProperty reportedDismiss = new SimpleBooleanProperty(false);
	private SimpleBooleanProperty showLine = new SimpleBooleanProperty(false);
	private String fileName;
	private UpdatesType updateType;
	private SimpleStringProperty processMessage = new SimpleStringProperty("");

	/**
	 * @return the selected
	 */
	public SimpleBooleanProperty getSelected() {
		return selected;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * @return the warningMessage
	 */
	public String getWarningMessage() {
		return warningMessage;
	}

	/**
	 * @param warningMessage the warningMessage to set
	 */
	public void setWarningMessage(String warningMessage) {
		this.warningMessage = warningMessage;
	}

	/**
	 * @return the updateAvailable
	 */
	public boolean isUpdateAvailable() {
		return updateAvailable;
	}

	/**
	 * @param updateAvailable the updateAvailable to set
	 */
	public void setUpdateAvailable(boolean updateAvailable) {
		this.updateAvailable = updateAvailable;
	}

	/**
	 * @return the downloadURL
	 */
	public String getDownloadURL() {
		// Null is returned as an empty string, so callers need no null check.
		return downloadURL == null ? "" : downloadURL;
	}

	/**
	 * @param downloadURL the downloadURL to set
	 */
	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	/**
	 * @return the downloading
	 */
	public boolean isDownloading() {
		return downloading;
	}

	/**
	 * @param downloading the downloading to set
	 */
	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	/**
	 * @return the itemProcessing
	 */
	public SimpleBooleanProperty itemProcessing() {
		return itemProcessing;
	}

	/**
	 * @return the itemProcessProgression
	 */
	public DoubleProperty itemProcessProgression() {
		return itemProcessProgression;
	}

	/**
	 * @return the downloaded
	 */
	public SimpleBooleanProperty downloaded() {
		return downloaded;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		// Blank values, including whitespace, are returned as an empty string.
		if (StringUtils.isBlank(fileName)) {
			return "";
		}
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the reportedConfirm
	 */
	public SimpleBooleanProperty getReportedConfirm() {
		return reportedConfirm;
	}

	/**
	 * @return the reportedDismiss
	 */
	public SimpleBooleanProperty getReportedDismiss() {
		return reportedDismiss;
	}

	/**
	 * @return the showLine
	 */
	public SimpleBooleanProperty getshowLineProperty() {
		return showLine;
	}

	public SimpleStringProperty processMessageProperty() {
		return processMessage;
	}

	public String getUpdateName() {
		// Blank values are returned as an empty string.
		if (StringUtils.isBlank(updateName)) {
			return "";
		}
		return updateName;
	}

	public void setUpdateName(String updateName) {
		this.updateName = updateName;
	}

	public UpdatesType getUpdateType() {
		return updateType;
	}

	public void setUpdateType(UpdatesType updateType) {
		this.updateType = updateType;
	}

	/**
	 * @return the fileSize
	 */
	public String getFileSize() {
		// Unlike the name getters, this can return null.
		return fileSize;
	}

	/**
	 * @param fileSize the fileSize to set
	 */
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * @return the fileSizeBytes
	 */
	public long getFileSizeBytes() {
		return fileSizeBytes;
	}

	/**
	 * @param fileSizeBytes the fileSizeBytes to set
	 */
	public void setFileSizeBytes(long fileSizeBytes) {
		this.fileSizeBytes = fileSizeBytes;
	}

	/**
	 * @return the ccsType
	 */
	public int getCcsType() {
		return ccsType;
	}

	/**
	 * @param ccsType the ccsType to set
	 */
	public void setCcsType(int ccsType) {
		this.ccsType = ccsType;
	}

}
