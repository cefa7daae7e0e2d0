/*
 * Holds one USB storage device behind the ObservableValue interface, so it can be passed where
 * that interface is expected. getValue and setValue read and write the single field. All four
 * listener methods throw UnsupportedOperationException, so no change is ever reported and anything
 * that tries to register a listener fails.
 */
package com.callemex.toolbox.dealer.controllers;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

/**
 * Observable holder of a USB storage device; listeners are not supported
 */
public class ObservableUsbDevice implements ObservableValue<USBStorageDevice> {

    private static final String NOT_SUPPORTED_MESSAGE = "Not supported yet.";
    /**
     * Null until setValue is called; setValue also accepts null.
     */
    private USBStorageDevice usbStorageDevice;

    @Override
    public void addListener(final InvalidationListener listener) {
        // Anything that registers an invalidation or change listener, such as a binding, fails at
        // this point.
        throw new UnsupportedOperationException(NOT_SUPPORTED_MESSAGE);
    }

    @Override
    public void removeListener(final InvalidationListener listener) {
        throw new UnsupportedOperationException(NOT_SUPPORTED_MESSAGE);
    }

    @Override
    public void addListener(final ChangeListener<? super USBStorageDevice> listener) {
        throw new UnsupportedOperationException(NOT_SUPPORTED_MESSAGE);
    }

    @Override
    public void removeListener(final ChangeListener<? super USBStorageDevice> listener) {
        throw new UnsupportedOperationException(NOT_SUPPORTED_MESSAGE);
    }

    @Override
    public USBStorageDevice getValue() {
        return usbStorageDevice;
    }

    public void setValue(final USBStorageDevice usbStorageDevice) {
        this.usbStorageDevice = usbStorageDevice;
    }
}
