/*
 * Groups three JavaFX ImageView references, one per status indicator, so they travel as one object
 * and can each be swapped through a setter.
 */
package com.callemex.toolbox.dealer.model;

import javafx.scene.image.ImageView;

/**
 * @summary This class is used to set status of system like IDP and KAuth.
 */
public class SystemStatus {

	/**
	 * The explicit null matches the default that the other two fields also get. After the
	 * no-argument constructor, all three stay null until their setters run.
	 */
	private ImageView idpKauthStatusId = null;
	private ImageView kcaStatusId;
	private ImageView rboxStatusId;

	public SystemStatus() {
		super();
	}

	/**
	 * Keeps the given views by reference. A null argument leaves that slot empty.
	 */
	public SystemStatus(ImageView idpKauthStatusId, ImageView kcaStatusId, ImageView rboxStatusId) {
		super();
		this.idpKauthStatusId = idpKauthStatusId;
		this.kcaStatusId = kcaStatusId;
		this.rboxStatusId = rboxStatusId;
	}

	public ImageView getIdpKauthStatusId() {
		return idpKauthStatusId;
	}

	public void setIdpKauthStatusId(ImageView idpKauthStatusId) {
		this.idpKauthStatusId = idpKauthStatusId;
	}

	public ImageView getKcaStatusId() {
		return kcaStatusId;
	}

	public void setKcaStatusId(ImageView kcaStatusId) {
		this.kcaStatusId = kcaStatusId;
	}

	public ImageView getRboxStatusId() {
		return rboxStatusId;
	}

	public void setRboxStatusId(ImageView rboxStatusId) {
		this.rboxStatusId = rboxStatusId;
	}

}
