package com.callemex.toolbox.transverse.service;

import com.callemex.toolbox.transverse.model.xml.VinHistoryModel;

import java.io.File;
import java.util.List;

import javafx.collections.ObservableList;

import javax.xml.bind.JAXBException;

/**
 * Service for the VIN history management (écritures / lectures en mode historique) <br>
 *
 */
public interface IVinHistoryService {

    /**
     * Initialize xml file holding the VIN flahing history<br>
     * Use the installationDir variable and countryCode for calculating the file to initialize. If it already exists, do
     * nothing.
     * 
     * @param xmlFile
     *            - xml file with the VIN history
     * @param countryCode
     *            - Country code
     * 
     * @return parsed list of VIN from JAXB corresponding to the xml file
     * @throws JAXBException
     *             when the xml file cannot be processed by JAXB
     */
    public ObservableList<VinHistoryModel> initializeObservableListVins(File xmlFile, String countryCode)
            throws JAXBException;

    /**
     * Return list of the stored VIN in the history xml file (if not done before).
     * 
     * @return the listOfVin
     */
    public List<VinHistoryModel> getListOfVin();

    /**
     * Update the VIN xml file with last flashing.
     * 
     * @param lastVin
     *            - last flashed vin with some additional data (mainly country code)
     */
    public void updateVin(VinHistoryModel lastVin);

}
