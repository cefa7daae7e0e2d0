/*
 * Holds one USB storage device behind the ObservableValue interface. setValue replaces the device
 * and getValue returns it, but all four listener methods throw UnsupportedOperationException.
 * Nothing can subscribe, and changes reach no one.
 */
package com.callemex.toolbox.customer.controllers.displaymap;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

public class ObservableUsbDevice implements ObservableValue<USBStorageDevice> {

	/*
	 * I/ATTRIBUTES
	 */
	private USBStorageDevice usbStorageDevice;
	/**
	 * Message carried by the exception that each listener method throws.
	 */
	private static final String NOT_SUPPORTED_YET = "Not supported yet.";

	/*
	 * II/PUBLIC METHODS
	 */
	@Override
	public void addListener(final InvalidationListener listener) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
	}

	@Override
	public void removeListener(final InvalidationListener listener) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
	}

	@Override
	public void addListener(final ChangeListener<? super USBStorageDevice> listener) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
	}

	@Override
	public void removeListener(final ChangeListener<? super USBStorageDevice> listener) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
	}

	@Override
	public USBStorageDevice getValue() {
		return usbStorageDevice;
	}

	/**
	 * Replaces the held device, null included, without notifying anyone.
	 */
	public void setValue(final USBStorageDevice usbStorageDevice) {
		this.usbStorageDevice = usbStorageDevice;
	}

}
