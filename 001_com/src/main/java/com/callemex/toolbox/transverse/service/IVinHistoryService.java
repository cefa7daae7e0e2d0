package com.callemex.toolbox.transverse.service;

import com.callemex.toolbox.transverse.model.xml.VinHistoryModel;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * Common vin service (Read, update, ect...)
 *
 */
public interface IVinHistoryService {

    /**
     * Read the vin list from history file on disk.
     *
     */
    ObservableList<VinHistoryModel> initializeObservableListVins(File vinsFile, String countryCode) throws JAXBException;

    /**
     * The returned list type and whether it can be modified depend on the implementation.
     */
    List<VinHistoryModel> getListOfVin();

    /**
     * Update the list from given vin.
     *
     */
    void updateVin(VinHistoryModel vin) ;
    

}
