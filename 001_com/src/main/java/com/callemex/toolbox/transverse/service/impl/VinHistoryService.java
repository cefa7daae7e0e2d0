/*
 * Keeps an in-memory history of VIN entries and mirrors it to an encrypted XML file.
 * initializeObservableListVins records the data directory and file name. On its first load it
 * decrypts the file to a temp file, unmarshals it, fills the list and purges entries that are one
 * month old or more. A listener on the list rewrites the whole file after each change, so
 * updateVin and the purge persist without explicit saves, using the path fields set during
 * initialization. getCryptoId derives the encryption key id from the installation path.
 */
package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;
import com.callemex.toolbox.transverse.model.xml.VinHistoryListModel;
import com.callemex.toolbox.transverse.model.xml.VinHistoryModel;
import com.callemex.toolbox.transverse.service.IEncryptionService;
import com.callemex.toolbox.transverse.service.IVinHistoryService;
import com.callemex.toolbox.transverse.utils.CheckSumUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.CryptoException;
import org.joda.time.LocalDate;
import org.joda.time.Months;

/**
 * A class that is used for retrieving and storing data to xml file .
 *
 */
@Singleton
public class VinHistoryService extends AbstractCommonService implements IVinHistoryService {

    /**
     * One list shared by all callers. initializeObservableListVins returns it directly, so changes
     * made by callers also trigger persistence.
     */
    private final ObservableList<VinHistoryModel> vinHistoryObservableList = FXCollections.observableArrayList();

    /**
     * Directory of the history file, set by initializeObservableListVins; the listener builds the
     * target file from it.
     */
    private String xmlFilePath;

    private String listOfVinsFileName;

    private IEncryptionService encryptionService;

    @Inject
    public VinHistoryService(IEncryptionService encryptionService){
        this.encryptionService = encryptionService;

        // Each change step writes the full current list, not only what changed. A bulk addAll is
        // one step, while updateVin's remove and add are two, so the file is written twice.
        vinHistoryObservableList.addListener(new ListChangeListener<VinHistoryModel>() {
            @Override
            public void onChanged(Change<? extends VinHistoryModel> change) {
                logger.debug("List of VIN has been changed");

                while (change.next()) {
                    List<VinHistoryModel> list = new ArrayList<>();
                    list.addAll(vinHistoryObservableList);

                    if (change.wasAdded()) {
                        logger.debug("{} elements has been added", change.getAddedSize());
                    } else if (change.wasRemoved()) {
                        logger.debug("{} elements has been removed", change.getRemovedSize());
                    }

                    // Persistence errors are only logged, so the in-memory list can drift from the
                    // file.
                    try {
                        // Persist new list of VIN
                        persistListOfVin(new File(xmlFilePath), list, listOfVinsFileName);
                    } catch (JAXBException e) {
                        logger.error("Unable to persist list of VIN : {}", e);
                    }

                }

            }
        });
    }

    /**
     * Loads the file only while the list is empty; later calls just update the path fields and
     * return the same list. Adding the loaded entries fires the listener, so the file is rewritten
     * on load, and again if the purge removes entries. A decrypt failure is logged and leaves the
     * list empty.
     */
    @Override
    public ObservableList<VinHistoryModel> initializeObservableListVins(File fileName, String listOfVinsFileName) throws JAXBException {
        logger.debug("Recovery of VINs in the cache");

        xmlFilePath = fileName.getParent();
        this.listOfVinsFileName = listOfVinsFileName;

        // Si la liste de vin n'as pas encore ete initialisee
        if (vinHistoryObservableList.isEmpty()) {
            JAXBContext jc = JAXBContext.newInstance(VinHistoryListModel.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            File listOfVinsFile = new File(fileName.toString());

            // A random name in java.io.tmpdir holds the decrypted XML only until the finally block
            // deletes it.
            File tmp = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());

            if (listOfVinsFile.exists()) {
                try {
                    encryptionService.decrypt(getCryptoId(), listOfVinsFile, tmp);
                    VinHistoryListModel listOfVins = (VinHistoryListModel) unmarshaller.unmarshal(tmp);
                    vinHistoryObservableList.addAll(listOfVins.getVinHistoryList());

                    // Purge list of VIN (Remove entries with >= 1 month creation date)

                    purgeListOfVins(vinHistoryObservableList, fileName.getParentFile(), listOfVinsFileName);
                } catch (CryptoException e) {
                    logger.error("Unable to decrypt app history file", e);
                }
                finally {
                    tmp.delete();
                }
            }
        }

        return vinHistoryObservableList;
    }

    /**
     * Returns a copy, so edits by the caller do not fire the persisting listener.
     */
    @Override
    public List<VinHistoryModel> getListOfVin() {
        logger.info("Requesting in-memory VIN history");
        logger.debug("vinHistoryObservableList contains {} element(s)", vinHistoryObservableList.size());
        return new ArrayList<>(vinHistoryObservableList);
    }

    /**
     * Replaces the entry whose VIN matches case-insensitively, or appends a new one; the new entry
     * always ends up at the end. If several entries match, only the last one found is removed.
     */
    @Override
    public void updateVin(VinHistoryModel vinHistoryModel) {

        if (!vinHistoryObservableList.isEmpty()) {
            //On verifie si le VIN existe deja dans la liste
            VinHistoryModel vinToUpdate = null;

            for (VinHistoryModel vinHistoryModel2 : vinHistoryObservableList) {

                if (vinHistoryModel2.getVin().equalsIgnoreCase(vinHistoryModel.getVin())) {

                    vinToUpdate = vinHistoryModel2;

                }
            }
            if (vinToUpdate != null) {
                vinHistoryObservableList.remove(vinToUpdate);
            }
            vinHistoryObservableList.add(vinHistoryModel);
        } else {
            vinHistoryObservableList.add(vinHistoryModel);
        }
    }

    //------------------------PRIVATE METHODS---------------------------//
    private void persistListOfVin(File pathToDataDirectory,
                                  List<VinHistoryModel> listOfVin, String listOfVinsFileName) throws JAXBException {

        // Marshals plain XML to a random temp file, encrypts it into the target file, and deletes
        // the temp file. A CryptoException is only logged, while a JAXBException propagates to the
        // caller.
        JAXBContext jc = JAXBContext.newInstance(VinHistoryListModel.class);
        Marshaller marshaller = jc.createMarshaller();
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

    /**
     * Purge the list of VIN of every element that has a date of creation >= 1 month.
     *
     * @param vinHistoryObservableList The vin list to be cleaned
     * @param pathToDataDirectory      the path to data directory
     * @param listOfVinsFileName       the file name to be saved
     */
    private void purgeListOfVins(ObservableList<VinHistoryModel> vinHistoryObservableList, File pathToDataDirectory, String listOfVinsFileName) throws JAXBException {

        boolean existModification = false;
        List<VinHistoryModel> listVinToRemove = new ArrayList<>();

        for (VinHistoryModel vinHistoryModel : vinHistoryObservableList) {
            logger.debug("Purge of the list of vins...");
            LocalDate localDate = new LocalDate(vinHistoryModel.getDateOfCreation().getTime());
            // monthsBetween counts whole calendar months: an entry created on 15 January is kept
            // on 14 February and purged on 15 February.
            Months monthsBetween = Months.monthsBetween(localDate, new LocalDate());

            if (monthsBetween.getMonths() >= 1) {
                logger.debug("{} is older than 1 month. Deleting ...", vinHistoryModel);

                listVinToRemove.add(vinHistoryModel);
                existModification = true;
            }

        }
        // removeAll fires the listener, which already persists; the explicit save below writes the
        // same list again when something was removed.
        vinHistoryObservableList.removeAll(listVinToRemove);
        List<VinHistoryModel> list = new ArrayList<>(vinHistoryObservableList);
        if (existModification) {
            persistListOfVin(pathToDataDirectory, list, listOfVinsFileName);
        }
    }

    /**
     * Generate internal id for the vin history file encryption
     *
     * @return crypto id
     */
    private String getCryptoId() {
        // The key id is the first 15 characters of the SHA-256 checksum of the installation path,
        // so it stays the same for a given installation. A blank checksum, or one of 15 characters
        // or fewer, is returned whole.
        String installationPath = getInstallationPath(true);
        String hash = CheckSumUtils.getChecksumOfBytes(installationPath.getBytes(), ChecksumAlgorithm.SHA256);

        if (StringUtils.isNotBlank(hash) && hash.length() > 15) {
            return StringUtils.substring(hash, 0, 15);
        }

        return hash;
    }
}
