/*
 * Keeps a VIN history in a JavaFX observable list and mirrors every change of that list to an
 * encrypted XML file. initializeObservableListVins sets the directory and file name that the
 * change listener writes to, so it has to run before any update. When the list is still empty,
 * that call decrypts the file into a temporary file, unmarshals it and drops entries a month old
 * or older. Each save marshals the whole list to a temporary file and encrypts it into the data
 * file, keyed by an id derived from the installation path.
 */
package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;
import com.callemex.toolbox.transverse.model.xml.VinHistoryListModel;
import com.callemex.toolbox.transverse.model.xml.VinHistoryModel;
import com.callemex.toolbox.transverse.service.IEncryptionService;
import com.callemex.toolbox.transverse.service.IVinHistoryService;
import com.callemex.toolbox.transverse.utils.CheckSumUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.CryptoException;
import org.joda.time.LocalDate;
import org.joda.time.Months;

@Singleton
public class VinHistoryService extends AbstractCommonService implements IVinHistoryService {

	/**
	 * Single in-memory copy of the history; initializeObservableListVins returns this same
	 * instance, so edits made through it also trigger saving.
	 */
	private final ObservableList<VinHistoryModel>	vinHistoryObservableList	= FXCollections.observableArrayList();
	private String									xmlFilePath;
	private String									listOfVinsFileName;
	private IEncryptionService encryptionService;

	@Inject
	public VinHistoryService(IEncryptionService encryptionService){
		this.encryptionService = encryptionService;
		// Any add or remove, including the bulk load during initialization, rewrites the whole
		// file with a full marshal and encryption.
		vinHistoryObservableList.addListener(new ListChangeListener<VinHistoryModel>() {

			@Override
			public void onChanged(javafx.collections.ListChangeListener.Change<? extends VinHistoryModel> c) {
				logger.debug("List of VIN has been changed");
				while (c.next()) {
					List<VinHistoryModel> list = new ArrayList<>();
					list.addAll(vinHistoryObservableList);
					if (c.wasAdded()) {
						logger.debug("{} elements has been added", c.getAddedSize());
					} else if (c.wasRemoved()) {
						logger.debug("{} elements has been removed", c.getRemovedSize());
					}
					// persist the current state of the list
					try {
						persistListOfVin(new File(xmlFilePath), list, listOfVinsFileName);
					} catch (JAXBException e) {
						// A save failure is only logged, so the list in memory and the file can
						// differ afterwards.
						logger.error("Unable to persist list of VIN : {}", e);
					}
				}
			}
		});
	}

	@Override
	public ObservableList<VinHistoryModel> initializeObservableListVins(File fileName, String listOfVinsFileName)
			throws JAXBException {

		logger.debug("Recovery of VINs in the cache");
		// Reads use fileName itself, while writes use its parent directory joined with
		// listOfVinsFileName.
		xmlFilePath = fileName.getParent();
		this.listOfVinsFileName = listOfVinsFileName;
		// A non-empty list means it was already loaded, so later calls only refresh the path and
		// name and return the same list.
		if (vinHistoryObservableList.isEmpty()) {

			final JAXBContext jc = JAXBContext.newInstance(VinHistoryListModel.class);
			final Unmarshaller unmarshaller = jc.createUnmarshaller();
			File listOfVinsFile = new File(fileName.toString());
			File tmp = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
			if (listOfVinsFile.exists()) {
				try {
					// Decryption writes plain XML into a randomly named temporary file, which the
					// finally block deletes whether or not unmarshalling succeeds.
					encryptionService.decrypt(getCryptoId(), listOfVinsFile, tmp);
					final VinHistoryListModel listOfVins = (VinHistoryListModel) unmarshaller.unmarshal(tmp);
					// This addAll fires the listener, so the freshly loaded list is written
					// straight back.
					vinHistoryObservableList.addAll(listOfVins.getVinHistoryList());
					purgeListOfVins(vinHistoryObservableList, fileName.getParentFile(), listOfVinsFileName);

				} catch (CryptoException e) {
					// A decryption failure is only logged and the still-empty list is returned.
					logger.error("Unable to decrypt app history file", e);
				} finally {
					tmp.delete();
				}
			}
		}
		return vinHistoryObservableList;
	}

	@Override
	public List<VinHistoryModel> getListOfVin() {
		logger.info("Requesting in-memory VIN history");
		logger.debug("vinHistoryObservableList contains {} element(s)", vinHistoryObservableList.size());
		// Returns a copy, so changes to it touch neither the history nor the file.
		return new ArrayList<>(vinHistoryObservableList);
	}

	@Override
	public void updateVin(VinHistoryModel vinHistoryModel) {

		if (!vinHistoryObservableList.isEmpty()) {
			VinHistoryModel vinToUpdate = null;
			for (VinHistoryModel vinHistoryModel2 : vinHistoryObservableList) {
				// Matching ignores case and does not stop early, so with duplicates the last match
				// is the one replaced.
				if (vinHistoryModel2.getVin().equalsIgnoreCase(vinHistoryModel.getVin())) {
					vinToUpdate = vinHistoryModel2;
				}
			}

			if (vinToUpdate != null) {
				vinHistoryObservableList.remove(vinToUpdate);
			}
			// Remove then add fires two changes and so two saves; the updated entry always ends up
			// last.
			vinHistoryObservableList.add(vinHistoryModel);
		} else {
			vinHistoryObservableList.add(vinHistoryModel);
		}

	}

	private void persistListOfVin(File pathToDataDirectory, List<VinHistoryModel> listOfVin, String listOfVinsFileName)
			throws JAXBException {

		final JAXBContext jc = JAXBContext.newInstance(VinHistoryListModel.class);
		final Marshaller marshaller = jc.createMarshaller();
		File datas = new File(pathToDataDirectory, listOfVinsFileName);
		logger.debug("Saving list of VIN to {}", datas.getAbsolutePath());
		VinHistoryListModel listOfVins = new VinHistoryListModel(listOfVin);
		File tmp = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
		marshaller.marshal(listOfVins, tmp);
		try {
			encryptionService.encrypt(getCryptoId(), tmp, datas);
		} catch (CryptoException e) {
			logger.error("Unable to encrypt app history file", e);
		} finally {
			tmp.delete();
		}
		
	}

	private void purgeListOfVins(ObservableList<VinHistoryModel> vinHistoryObservableList, File pathToDataDirectory,
			String listOfVinsFileName) throws JAXBException {

		boolean existModification = false;
		List<VinHistoryModel> listVinToRemove = new ArrayList<>();

		for (VinHistoryModel vinHistoryModel : vinHistoryObservableList) {
			logger.debug("Purge of the list of vins...");
			// The creation time is reduced to a calendar day, so time of day does not count.
			LocalDate localDate = new LocalDate(vinHistoryModel.getDateOfCreation().getTime());
			Months monthsBetween = Months.monthsBetween(localDate, new LocalDate());
			// Whole months between creation day and today: an entry created on the 15th of a month
			// is kept through the 14th of the next month and removed from the 15th.
			if (monthsBetween.getMonths() >= 1) {
				logger.debug("{} is older than 1 month. Deleting ...", vinHistoryModel);
				listVinToRemove.add(vinHistoryModel);
				existModification = true;

			}
		}
		// Removal waits until after the loop because removing while iterating would fail;
		// removeAll also fires the listener.
		vinHistoryObservableList.removeAll(listVinToRemove);
		List<VinHistoryModel> list = new ArrayList<>(vinHistoryObservableList);
		if (existModification) {
			persistListOfVin(pathToDataDirectory, list, listOfVinsFileName);
		}

	}

	private String getCryptoId() {
		String installationPath = getInstallationPath(true);
		String hash = CheckSumUtils.getChecksumOfBytes(installationPath.getBytes(), ChecksumAlgorithm.SHA256);
		// A SHA-256 hex hash has 64 characters, so the id is normally its first 15; a null hash is
		// returned as is.
		if (StringUtils.isNotBlank(hash) && hash.length() > 15) {
			return StringUtils.substring(hash, 0, 15);
		} else {
			return hash;
		}
	}

}
