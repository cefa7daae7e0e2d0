/*
 * Fills in one root cell of the settings tree from a SettingsRootEntity. The title and tip labels
 * are bound both ways to the entity. The chevron shows the down or right image depending on the
 * entity's expanded flag at init time, and pressing it flips that flag. setEntity must come before
 * initComponentsRootCell; if the entity is null, nothing is bound and no handler is installed.
 */
package com.callemex.toolbox.customer.controllers;

import com.callemex.toolbox.customer.entity.settings.SettingsRootEntity;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class SettingsRootController extends AbstractController {

    @FXML
    private Label settingsTitleRoot;
    @FXML
    private Label settingsTipRoot;
    @FXML
    private ImageView settingsRootChevronIcon;

    /**
     * Both chevron images load once per controller instance; requireNonNull makes construction
     * fail with NullPointerException if either resource is missing.
     */
    private final Image chevronExpandImage = new Image(Objects.requireNonNull(getClass().getClassLoader()
            .getResourceAsStream("com/callemex/toolbox/customer/images/treeview_chevron_down.png")));
    private final Image chevronImage = new Image(Objects.requireNonNull(getClass().getClassLoader()
            .getResourceAsStream("com/callemex/toolbox/customer/images/treeview_chevron-right.png")));

    private SettingsRootEntity entity;

    public SettingsRootEntity getEntity() {
        return entity;
    }

    public void setEntity(SettingsRootEntity entity) {
        this.entity = entity;
    }

    public void initComponentsRootCell() {
        if (entity != null) {
            Bindings.bindBidirectional(settingsTitleRoot.textProperty(), entity.getSettingsTitleRoot());
            Bindings.bindBidirectional(settingsTipRoot.textProperty(), entity.getSettingsTipRoot());

            // Boolean.TRUE.equals treats a null expanded value as collapsed, so the right-pointing
            // chevron is shown.
            if (Boolean.TRUE.equals(entity.getExpanded().getValue())) {
                settingsRootChevronIcon.setImage(chevronExpandImage);
            } else {
                settingsRootChevronIcon.setImage(chevronImage);
            }

            initListener();
        }
    }

    private void initListener() {
        // Flips only the entity's flag; the icon is set only in initComponentsRootCell, so it
        // changes when that method runs again.
        settingsRootChevronIcon.setOnMousePressed(value -> entity.getExpanded().setValue(!entity.getExpanded().getValue()));
    }
}
