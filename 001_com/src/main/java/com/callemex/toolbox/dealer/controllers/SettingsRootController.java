/*
 * Renders a root row of the settings tree. Its title and tip labels are bound both ways to a
 * SettingsRootEntity, and the chevron shows the expanded or collapsed image according to the
 * entity's expanded flag. initComponentsRootCell must run after setEntity. Pressing the chevron
 * flips that flag.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.entity.settings.SettingsRootEntity;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class SettingsRootController extends AbstractController {

    @FXML
    private Label settingsTitleRoot;

    @FXML
    private Label settingsTipRoot;

    @FXML
    private ImageView settingsRootChevronIcon;

    /**
     * Both chevron images are loaded from the classpath once per controller instance, when the
     * instance is constructed.
     */
    private final Image chevronExpandImage = new Image(getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/treeview_chevron_expand.png"));

    private final Image chevronImage = new Image(getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/treeview_chevron.png"));

    private SettingsRootEntity entity;

    public SettingsRootEntity getEntity() {
        return entity;
    }

    public void setEntity(SettingsRootEntity entity) {
        this.entity = entity;
    }

    public void initComponentsRootCell() {
        // With a null entity nothing is bound and no listener is attached, so the row stays empty
        // and inert.
        if (entity != null) {
            Bindings.bindBidirectional(settingsTitleRoot.textProperty(), entity.getSettingsTitleRoot());

            Bindings.bindBidirectional(settingsTipRoot.textProperty(), entity.getSettingsTipRoot());

            // Boolean.TRUE.equals treats a null expanded value as collapsed. The image is chosen
            // only here, so the row must be initialized again to show a new state.
            if (Boolean.TRUE.equals(entity.getExpanded().getValue())) {

                settingsRootChevronIcon.setImage(chevronExpandImage);
            } else {
                settingsRootChevronIcon.setImage(chevronImage);
            }

            initListener();
        }

    }

    private void initListener() {
        settingsRootChevronIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {

            entity.getExpanded().setValue(!entity.getExpanded().getValue());

            // Consuming the press in the filter stops it from reaching the rest of the row's event
            // handling.
            event.consume();

        });

    }

}
