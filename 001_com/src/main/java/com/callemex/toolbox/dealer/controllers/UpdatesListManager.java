package com.callemex.toolbox.dealer.controllers;

import javafx.scene.Scene;

/**
 * This class holds the scene of the updates list view
 */
public class UpdatesListManager extends AbstractManager {

    /**
     * Constructor
     *
     * @param scene the default scene
     */
    public UpdatesListManager(final Scene scene) {
        // The scene is the field inherited from AbstractManager; the constructor sets nothing
        // else.
        this.scene = scene;
    }
}
