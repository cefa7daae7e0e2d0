package com.callemex.toolbox.dealer.service.updates.list;

import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootOtsEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootVinEntity;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import javafx.scene.Scene;

/**
 * Interface IUpdatesListService
 *
 */
public interface IUpdatesListService {

    /**
     * Search the updates available for a vehicle with a given VIN.
     * 
     * @param vin
     * @param languageCode
     * @param primaryScene
     * @return
     * @throws ToolboxException
     *             the toolbox exception
     * @throws ProxyAuthenticationException
     */
    UpdatesListRootVinEntity searchUpdatesForVin(String vin, String languageCode, Scene primaryScene) throws ToolboxException, ProxyAuthenticationException;

    /**
     * Confirm update download.
     *
     * @param updateToConfirm
     * @param primaryScene
     * @throws ToolboxException
     *             the toolbox exception
     */
    void confirmUpdateDownload(UpdatesListDescriptionVinEntity updateToConfirm, Scene primaryScene) throws ToolboxException;

    /**
     * Dismiss update download.
     *
     * @param updateToDismiss
     * @param primaryScene
     * @throws ToolboxException
     */
    void dismissUpdateDownload(UpdatesListDescriptionVinEntity updateToDismiss, Scene primaryScene) throws ToolboxException;

    /**
     * Search updates for ots.
     *
     * @param ots
     *            the ots number
     * @param criteria
     *            the criteria id
     * @param model
     *            the vehicle model
     * @return the updates list root ots entity
     * @throws ToolboxException
     *             the toolbox exception
     */
    UpdatesListRootOtsEntity searchUpdatesForOts(String ots, String criteria, String model) throws ToolboxException;
}
