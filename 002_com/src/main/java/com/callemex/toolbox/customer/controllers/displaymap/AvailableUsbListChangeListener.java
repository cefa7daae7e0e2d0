/*
 * Keeps a set of JavaFX properties about the chosen USB drive in step with a changing list of
 * detected drives. onChanged copies each change step and the final list, then hands the work to
 * the JavaFX application thread. There, a drive is picked by most free space through
 * DisplayMapHelpers, and setNewUsbDevice writes its space, file system type, name and write
 * permission into the properties passed to the constructor. The global Guice injector must exist
 * before this listener is built.
 */
package com.callemex.toolbox.customer.controllers.displaymap;

import com.google.inject.Injector;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AvailableUsbListChangeListener implements ListChangeListener<USBStorageDevice> {
	private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	/**
	 * These properties are shared with the caller and are only written here, except
	 * selectedUsbDeviceProperty, whose current value decides whether a new drive is searched for.
	 */
	private final BooleanProperty usbHasWritePermission;
	private StringProperty usbNameProperty;
	private ObservableUsbDevice selectedUsbDeviceProperty;
	private LongProperty availableSpaceOnUsb;
	private LongProperty usedSpaceOnUsb;
	private StringProperty selectedUsbPartitionFormat;
	private BooleanProperty usbSelected;
	private IUsbDriveService usbDriveService;

	AvailableUsbListChangeListener(ObservableUsbDevice selectedUsbDrive, LongProperty availableSpaceOnUsb,
			LongProperty usedSpaceOnUsb, StringProperty selectedUsbPartitionFormat, BooleanProperty usbSelected,
			StringProperty usbNameProperty, BooleanProperty usbHasWritePermission) {
		selectedUsbDeviceProperty = selectedUsbDrive;
		this.availableSpaceOnUsb = availableSpaceOnUsb;
		this.usedSpaceOnUsb = usedSpaceOnUsb;
		this.selectedUsbPartitionFormat = selectedUsbPartitionFormat;
		this.usbSelected = usbSelected;
		this.usbNameProperty = usbNameProperty;
		this.usbHasWritePermission = usbHasWritePermission;
		initializeDependencies();
	}

	private void initializeDependencies() {
		Injector injector = GuiceInjector.getGlobalInjector();
		usbDriveService = injector.getInstance(IUsbDriveService.class);
	}

	@Override
	public void onChanged(Change<? extends USBStorageDevice> c) {
		logger.debug("list of available devices has changed !");

		// The change cursor is only valid during this call, so each step is copied here.
		final List<List<USBStorageDevice>> addedSteps = new ArrayList<>();
		final List<List<USBStorageDevice>> removedSteps = new ArrayList<>();
		while (c.next()) {
			addedSteps.add(new ArrayList<USBStorageDevice>(c.getAddedSubList()));
			removedSteps.add(new ArrayList<USBStorageDevice>(c.getRemoved()));
		}
		c.reset();
		// The full list is copied now because the source may change again before the deferred
		// block runs; it holds the state after every step of this change.
		final List<USBStorageDevice> currentList = new ArrayList<USBStorageDevice>(c.getList());

		Platform.runLater(() -> {
			// While Context reports processing, the whole change is dropped rather than queued, so
			// drives plugged in or removed meanwhile wait for a later change.
			if (Context.getInstance().processingProperty().not().get()) {
				// Added and removed copies share index i. If a drive is selected and was not
				// removed in this step, newUsbSelected stays that drive and setNewUsbDevice
				// refreshes its values.
				for (int i = 0; i < addedSteps.size(); i++) {
					// No device selected yet : search the added devices for the one with
					// the max free space
					USBStorageDevice newUsbSelected = selectedUsbDeviceProperty.getValue();
					if (selectedUsbDeviceProperty.getValue() == null) {
						logger.debug("Searching for new usb device");
						newUsbSelected = DisplayMapHelpers.getUsbStorageDevice(addedSteps.get(i));
					}
					// The selected device has been removed
					else if (removedSteps.get(i).contains(selectedUsbDeviceProperty.getValue())) {
						// Reset value
						selectedUsbDeviceProperty.setValue(null);

						logger.info("USB has been removed !");
						logger.info("Searching for other USB device ...");
						// Chooses from the list after the whole change, not only this step's
						// additions, so any drive still plugged in can take over.
						newUsbSelected = DisplayMapHelpers.getUsbStorageDevice(currentList);
					}
					// True means the file system type could not be read and the selection was
					// reset, so the remaining steps are skipped.
					if (setNewUsbDevice(newUsbSelected))
						return;
				}
			}
		});
	}

	/**
	 * Returns true only when the file store lookup fails; a null argument resets the properties
	 * and returns false.
	 */
	private boolean setNewUsbDevice(USBStorageDevice newUsbSelected) {
		if (newUsbSelected != null) {
			logger.info("New USB selected : {}", newUsbSelected.getDeviceName());
			availableSpaceOnUsb.set(newUsbSelected.getRootDirectory().getFreeSpace());
			logger.info("{} bytes available on device", newUsbSelected.getRootDirectory().getFreeSpace());
			// Used space is total minus free; a 16 GB drive with 10 GB free gives 6 GB used.
			usedSpaceOnUsb.set(
					newUsbSelected.getRootDirectory().getTotalSpace() - newUsbSelected.getRootDirectory().getFreeSpace());
			logger.info("{} bytes used on device",
					newUsbSelected.getRootDirectory().getTotalSpace() - newUsbSelected.getRootDirectory().getFreeSpace());
			try {

				FileStore fileStore = Files.getFileStore(newUsbSelected.getRootDirectory().toPath());
				selectedUsbPartitionFormat.set(fileStore.type());
			} catch (IOException e) {
				logger.error("Unable to get device partition type : ", e);
				resetUsbDevice();
				return true;
			}
			usbNameProperty.set(newUsbSelected.getSystemDisplayName());
			usbSelected.set(true);
			// The device is stored only after its details are set, and only when the file store
			// lookup succeeded.
			selectedUsbDeviceProperty.setValue(newUsbSelected);
			usbHasWritePermission.set(usbDriveService.canWriteOnUsbDrive(newUsbSelected));
		} else {
			// reset USB space information
			logger.error("No USB selected !");
			resetUsbDevice();
		}
		return false;
	}

	/**
	 * Clearing the selected device means the next list change searches for a drive again.
	 */
	private void resetUsbDevice() {
		usbSelected.set(false);
		usbNameProperty.set("");
		availableSpaceOnUsb.set(0);
		selectedUsbPartitionFormat.set("");
		selectedUsbDeviceProperty.setValue(null);
	}
}
