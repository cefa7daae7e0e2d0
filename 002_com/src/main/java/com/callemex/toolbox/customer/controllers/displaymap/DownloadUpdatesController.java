/*
 * Runs the update-download tab of the display map screen: it builds a tree of update roots, picks
 * a default selection, and turns the user's choices into the packages to download.
 * initializeDownloadUpdateTab numbers the roots, builds the tree with initTreeView, applies the
 * default with initializeSelection, and only then stores the list that isMapFullSelected and
 * getListOfPackagesToDownload read. Those two methods therefore need the tab to be initialized
 * first. The list is also kept as the tree view's user data. Row selection in the tree is always
 * cleared again, so choices live only in the entities' selected properties. The notification text
 * flow above the tree shows timed or lasting messages.
 */
package com.callemex.toolbox.customer.controllers.displaymap;

import com.callemex.toolbox.customer.entity.displaymap.DisplayMapEntity;
import com.callemex.toolbox.customer.entity.displaymap.PackageToDownloadEntity;
import com.callemex.toolbox.customer.entity.displaymap.SelectAllUpdateEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.graphics.UpdatesTreeCell;
import com.callemex.toolbox.customer.helpers.UpdateListHelpers;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.customer.service.IUpdateDownloadService;
import com.callemex.toolbox.customer.utils.ScrollUtils;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.CacheHint;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

import javax.inject.Inject;

/**
 * Controller which manage tab of update download in displaymap screen
 *
 */
public class DownloadUpdatesController extends DisplayMapControllerRefactored {

  /** Error style class CSS. */
  private static final String NOTIFICATION_CLASS_ERROR = "textFlowGenericNotificationId";

  /**
   * Base preferred height of the tree; setTreeviewHeight subtracts the notification pane height
   * from it.
   */
  private static final int TREEVIEW_HEIGHT = 177;

  /**
   * Message key, resolved with getMessage in the screen language, that becomes the display name of
   * the partial-update root.
   */
  private static final String NO_MAP_FULL_NAME = "labels.updates.types.no.map.full";

  /**
   * Reset to false by initTreeView and initializeSelection; otherwise changed only through
   * setExistsChange.
   */
  private boolean existChange;

  /** Tree view which present all available updates to user. */
  @FXML
  private TreeView<DisplayMapEntity> treeViewDownloadUpdate;

  /** Text used to display notifications. */
  @FXML
  private TextFlow textFlowDownloadUpdateNotificationId;

  /**
   * Same list as the tree's user data, assigned last in initializeDownloadUpdateTab; stays null
   * until then.
   */
  private List<UpdateRootEntity> listOfRootUpdateEntity;

  /**
   * Constructor
   * 
   * @param usbDriveService
   *          Service which help to manage USB key
   */
  @Inject
  public DownloadUpdatesController( final IUsbDriveService usbDriveService, final ISettingsService settingsService,
      final ISystemService systemService, final IUpdateDownloadService updateDownloadService,
          final ILogBackendService logService) {
    super( usbDriveService, settingsService, systemService, updateDownloadService, logService );
    // The scroll listeners act only while the shared context reports this screen name.
    Context.getInstance().setCurrentScreen( "DOWNLOAD_UPDATES" );
  }

  public List<UpdateEntity> getEntity() {
    // Reads back the list that initTreeView stored as user data, through an unchecked raw cast.
    return (List) treeViewDownloadUpdate.getUserData();
  }

  /**
   * Initialize download update tab in display map screen
   * 
   * @param listOfUpdateEntity
   *          Entity which describe update
   * @param screenLanguage
   *          Screen language
   * @param processing
   *          Processing property use to disable tree view
   * @param selectedFullMapUpdateSize
   *          The size, in bytes, of the selected full map update
   * @param totalUpdatesSize
   *          The size, in bytes, of all package to download
   */
  public void initializeDownloadUpdateTab(final List<UpdateRootEntity> listOfUpdateEntity, final String screenLanguage,
      final BooleanProperty processing, final LongProperty selectedFullMapUpdateSize,
      final LongProperty totalUpdatesSize) {
    // Position is the index in the list, so three roots get 0, 1 and 2; indexOf returns the first
    // equal element, so two equal entries would share a position.
    listOfUpdateEntity.stream()
        .forEach( updateRootEntity -> updateRootEntity.setPosition( listOfUpdateEntity.indexOf( updateRootEntity ) ) );
    // The tree must be built first, because it binds each partial item's expanded state to its
    // entity; the expand and collapse done by initializeSelection then reach the tree items.
    initTreeView( listOfUpdateEntity, processing, screenLanguage );
    initializeSelection( listOfUpdateEntity, selectedFullMapUpdateSize, totalUpdatesSize );
    listOfRootUpdateEntity = listOfUpdateEntity;
  }

  /**
   * Initialize treeView which store all update which we can download
   * 
   * @param listOfUpdateEntity
   *          Entity which describe update
   * @param processing
   *          Processing property use to disable tree view
   * @param screenLanguage
   *          Screen language
   */
  private void initTreeView(final List<UpdateRootEntity> listOfUpdateEntity, final BooleanProperty processing,
      String screenLanguage) {
    this.screenLanguage = screenLanguage;
    treeViewDownloadUpdate.setUserData( listOfUpdateEntity);
    // The notification area and the tree start hidden; the tree is shown again only if there is
    // something to display.
    setUpdateNotificationAreaVisible( false );
    treeViewDownloadUpdate.setVisible( false );
    // Any change of row selection is undone on a later FX pulse rather than inside the listener,
    // so rows never stay selected; the check boxes and radio buttons inside the cells carry the
    // choice.
    treeViewDownloadUpdate.getSelectionModel().selectedIndexProperty()
        .addListener( ( final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue ) -> Platform
            .runLater( () -> treeViewDownloadUpdate.getSelectionModel().clearSelection() ) );
    treeViewDownloadUpdate.getSelectionModel().selectedItemProperty()
        .addListener( ( final ObservableValue<? extends TreeItem<DisplayMapEntity>> observable,
            final TreeItem<DisplayMapEntity> oldValue, final TreeItem<DisplayMapEntity> newValue ) -> Platform
                .runLater( () -> treeViewDownloadUpdate.getSelectionModel().clearSelection() ) );
    // Each change of the focused row moves focus to the notification text flow, which keeps
    // keyboard focus off the tree.
    treeViewDownloadUpdate.getFocusModel().focusedItemProperty()
        .addListener( ( final ObservableValue<? extends TreeItem<DisplayMapEntity>> observable,
            final TreeItem<DisplayMapEntity> oldValue, final TreeItem<DisplayMapEntity> newValue ) -> textFlowDownloadUpdateNotificationId
                .requestFocus() );
    treeViewDownloadUpdate.setCellFactory( UpdatesTreeCell.downloadUpdatesTreeViewFactory( screenLanguage ) );
    // With a null or empty list no root is set and the tree stays invisible.
    if ( listOfUpdateEntity != null && !listOfUpdateEntity.isEmpty() ) {
      final TreeItem<DisplayMapEntity> root = getTreeItemsFromEntity( listOfUpdateEntity, screenLanguage );
      treeViewDownloadUpdate.setRoot( root );
      treeViewDownloadUpdate.setShowRoot( false );
      treeViewDownloadUpdate.setVisible( true );
    }
    // Once bound, the disabled state follows processing and cannot be set directly.
    treeViewDownloadUpdate.disableProperty().bind( processing );
    existChange = false;
    DisplayMapListeners.initDownloadUpdateTogglesListener( listOfUpdateEntity );
  }

  /**
   * Initialize tree view
   * 
   * @param listOfupdateEntity
   *          List of user available updates
   * @param selectedFullMapUpdateSize The size, in bytes, of the selected full map update
   * @param totalUpdatesSize The size, in bytes, of all package to download
   */
  private void initializeSelection(final List<UpdateRootEntity> listOfupdateEntity,
      final LongProperty selectedFullMapUpdateSize, final LongProperty totalUpdatesSize) {
    // A null or empty list leaves the sizes and the existChange flag untouched.
    if ( listOfupdateEntity != null && !listOfupdateEntity.isEmpty() ) {
      UpdateRootEntity fullMapUpdateRoot = null;
      UpdateRootEntity partialMapUpdateRoot = null;
      // Every root is first deselected and collapsed; if several roots share a kind, the last one
      // in the list is the one kept.
      for ( final UpdateRootEntity entity : listOfupdateEntity ) {
        entity.selectedProperty().set( false );
        entity.expandedProperty().set( false );
        if ( entity.isFullMapUpdate() ) {
          fullMapUpdateRoot = entity;
        } else {
          partialMapUpdateRoot = entity;
        }
      }
      // A full map update takes priority: it is selected, and both size properties get its package
      // size; the partial root and all its children are cleared.
      if ( fullMapUpdateRoot != null ) {
        logger.info( "A full map update exists. Initialize selection" );
        fullMapUpdateRoot.selectedProperty().setValue( true );
        selectedFullMapUpdateSize.set( fullMapUpdateRoot.getPackageSize() );
        totalUpdatesSize.set( fullMapUpdateRoot.getPackageSize() );
        if ( partialMapUpdateRoot != null ) {
          partialMapUpdateRoot.selectedProperty().set( false );
          partialMapUpdateRoot.expandedProperty().set( false );
          partialMapUpdateRoot.getChildren().forEach( child -> child.selectedProperty().set( false ) );
        }
      } else {
        // Without a full map, the partial root is selected and expanded, which also expands its
        // tree item through the bidirectional binding.
        if ( partialMapUpdateRoot != null ) {
          logger.info( "No full map update found. Initialize selection on partial map update" );
          partialMapUpdateRoot.selectedProperty().setValue( true );
          partialMapUpdateRoot.expandedProperty().set( true );
          if ( partialMapUpdateRoot.isFullMapUpdate() ) {
            selectedFullMapUpdateSize.set( partialMapUpdateRoot.getPackageSize() );
            totalUpdatesSize.set( partialMapUpdateRoot.getPackageSize() );
          } else {
            // The total comes from the children's current selection, which this method does not
            // reset.
            totalUpdatesSize.set( partialMapUpdateRoot.getSizeOfSelectedChildren() );
          }
        } else {
          logger.warn( "Not any update found ! What's happening !!?" );
        }
      }
      // The defaults just applied do not count as a user change.
      setExistsChange( false );
    }
  }

  /**
   * Refresh tree view when visibility of countries actions changed
   */
  public void refreshTreeViewAccordingToListOfCountryAction() {
    // Finds the first non-full-map root; children with a null value are skipped.
    TreeItem<DisplayMapEntity> partialMapItem = null;
    for ( final TreeItem<DisplayMapEntity> treeItem : treeViewDownloadUpdate.getRoot().getChildren() ) {
      if (treeItem.getValue() == null) {
        continue;
      }
      final UpdateRootEntity rootEntity = (UpdateRootEntity) treeItem.getValue();
      if ( !rootEntity.isFullMapUpdate() ) {
        partialMapItem = treeItem;
        break;
      }
    }
    if ( partialMapItem != null ) {
      final List<TreeItem<DisplayMapEntity>> list = UpdateListHelpers
          .getPartialMapTreeItemsAccordingToCountryAction( (UpdateRootEntity) partialMapItem.getValue() );
      // Replaces every child of the partial item, including the select-all row added by
      // getTreeItemsFromEntity, with the helper's list.
      partialMapItem.getChildren().clear();
      partialMapItem.getChildren().addAll( list );
    }
    // The redraw is deferred to the FX thread after the children are replaced.
    Platform.runLater( () -> treeViewDownloadUpdate.refresh() );
  }

  /**
   * Generate all tree items to display
   * 
   * @param listOfRootEntity
   *          List of update entity
   * @param screenLanguage
   *          The current language of screen
   * 
   * @return TreeItem root which manage root part of tree view
   */
  private TreeItem<DisplayMapEntity> getTreeItemsFromEntity(final List<UpdateRootEntity> listOfRootEntity,
      String screenLanguage) {
    // Value-less root, hidden later by setShowRoot(false).
    final TreeItem<DisplayMapEntity> root = new TreeItem<>();
    treeViewDownloadUpdate.setCache( true );
    treeViewDownloadUpdate.setCacheHint( CacheHint.DEFAULT );
    for ( final UpdateRootEntity entity : listOfRootEntity ) {
      // A full map update is a single leaf with no children.
      if ( entity.isFullMapUpdate() ) {
        final TreeItem<DisplayMapEntity> fullUpdate = new TreeItem<>();
        fullUpdate.setValue( entity );
        root.getChildren().add( fullUpdate );
      } else {
        // A partial root without children gets no tree item, though it stays in the entity list.
        if ( entity.getChildren() != null && !entity.getChildren().isEmpty() ) {
          final TreeItem<DisplayMapEntity> rootUpdatePartial = new TreeItem<>();
          // This overwrites the entity's own name with the localized partial-update label.
          entity.updateNameProperty().setValue( getMessage( NO_MAP_FULL_NAME, screenLanguage) );
          rootUpdatePartial.setValue( entity );
          final List<UpdateEntity> lstEntities = entity.getChildren();
          // Two-way binding: toggling the entity's expanded flag, for example from the cell's
          // chevron, expands the item, and expanding the item sets the flag.
          rootUpdatePartial.expandedProperty().bindBidirectional( entity.expandedProperty() );
          final TreeItem<DisplayMapEntity> selectAllItem = new TreeItem<>();
          // One select-all entity is shared by the whole partial group; each child gets a
          // reference to it.
          final SelectAllUpdateEntity selectAllItemValue = new SelectAllUpdateEntity( screenLanguage, entity );
          selectAllItem.setValue( selectAllItemValue );
          for ( final UpdateEntity child : lstEntities ) {
            final TreeItem<DisplayMapEntity> childItem = new TreeItem<>();
            childItem.setValue( child );
            child.setSelectAllItem( selectAllItemValue );
            rootUpdatePartial.getChildren().add( childItem );
          }
          // Added after the loop at index 0, so the select-all row appears above the children.
          rootUpdatePartial.getChildren().add( 0, selectAllItem );
          root.getChildren().add( rootUpdatePartial );
        }
      }
    }
    return root;
  }

  /**
   * Refresh treeview to update display
   */
  public void refreshTreeView() {
    treeViewDownloadUpdate.refresh();
  }

  /**
   * Display update notification area with text to display
   * 
   * @param message
   *          Message to display
   * @param duration
   *          Display duration in milliseconds, negative to keep it displayed
   */
  protected void showUpdateNotificationArea(final String message, final long duration) {
    // The Text node is built in the calling thread; it is attached to the scene later, on the FX
    // thread.
    final String backgroundColor = "#fae9e9;";
    final String textColor = "#c3271f";
    textFlowDownloadUpdateNotificationId.setStyle( "-fx-background-color: " + backgroundColor );
    final Text textArea = new Text();
    textArea.setText( message );
    textArea.setStyle( "-fx-font-size: 16px;" );
    textArea.setFill( Color.valueOf( textColor ) );
    textArea.setTextAlignment( TextAlignment.CENTER );
    // Text wraps at the text flow's preferred width and is centred in it.
    textArea.setWrappingWidth( textFlowDownloadUpdateNotificationId.getPrefWidth() );
    // Content and style class are replaced on the FX thread; the old style classes are all
    // removed, leaving only the error class.
    Platform.runLater( () -> {
      textFlowDownloadUpdateNotificationId.getChildren().clear();
      textFlowDownloadUpdateNotificationId.getChildren().add( textArea );
      textFlowDownloadUpdateNotificationId.getStyleClass().clear();
      textFlowDownloadUpdateNotificationId.getStyleClass().add( NOTIFICATION_CLASS_ERROR );
    } );
    // The visibility change is queued after the content update above, so it runs after that
    // update.
    setUpdateNotificationAreaVisible( true );
    // Any negative duration keeps the message shown; 0 or more hides it after that many
    // milliseconds, for example 3000 hides it about three seconds later.
    if ( duration > -1 ) {
      Runnable task = () -> {
        try {
          TimeUnit.MILLISECONDS.sleep( duration );
          // Hiding is posted back to the FX thread by setUpdateNotificationAreaVisible.
          setUpdateNotificationAreaVisible( false );
        } catch ( InterruptedException e ) {
          // The interrupt flag is restored; the area then stays visible.
          Thread.currentThread().interrupt();
          logger.error( "Technical error", e );
        }
      };
      final Thread thread = new Thread( task );
      // Daemon thread, so a pending hide does not keep the JVM alive.
      thread.setDaemon( true );
      thread.start();
    }
  }

  /**
   * Sets update notification area visible
   * 
   * @param visible
   *          True to show the notification area, false to hide it
   */
  private void setUpdateNotificationAreaVisible( final boolean visible ) {
    // Visible means a preferred height of 60; hidden means 0, and managed follows visible so a
    // hidden area takes no layout space.
    Platform.runLater( () -> {
      if ( visible ) {
        textFlowDownloadUpdateNotificationId.setPrefHeight( 60.0 );
      } else {
        textFlowDownloadUpdateNotificationId.setPrefHeight( 0.0 );
      }
      textFlowDownloadUpdateNotificationId.setVisible( visible );
      textFlowDownloadUpdateNotificationId.setManaged( visible );
    } );
  }

  /**
   * Hide notification area
   */
  protected void hideUpdateNotificationArea() {
    // Runs directly, not through runLater, and leaves visible and managed unchanged; it only
    // empties the area and sets its height to zero.
    textFlowDownloadUpdateNotificationId.getChildren().clear();
    textFlowDownloadUpdateNotificationId.setPrefHeight( 0.0 );
  }

  /**
   * @return True if a change is detected on updates
   */
  public boolean isExistChange() {
    return this.existChange;
  }

  /**
   * Set new value to exists change field
   * 
   * @param newValue
   *          True if a change is detected on update
   */
  public void setExistsChange( final boolean newValue ) {
    this.existChange = newValue;
  }

  /**
   * @return List of updates entity
   */
  public List<UpdateRootEntity> getUpdateEntity() {
    // Same user data as getEntity, cast to root entities instead.
    return (List) treeViewDownloadUpdate.getUserData();
  }

  /**
   * Sets the treeview height considering the notificationPane
   * @param notificationPaneHeight height of the notificationPane
   */
  public void setTreeviewHeight( double notificationPaneHeight ) {
    // With a 60-pixel notification pane this gives 177 - 60 = 117; a pane taller than 177 gives a
    // negative height.
    treeViewDownloadUpdate.setPrefHeight( TREEVIEW_HEIGHT - notificationPaneHeight );
  }

  boolean isMapFullSelected() {
    // True when any full-map root is selected; throws if called before
    // initializeDownloadUpdateTab.
    return listOfRootUpdateEntity.stream()
        .filter( rootEntity -> rootEntity.isFullMapUpdate() && rootEntity.selectedProperty().get() ).findFirst()
        .isPresent();
  }

  List<PackageToDownloadEntity> getListOfPackagesToDownload() {
    final List<PackageToDownloadEntity> result = new ArrayList<>();
    // Only the first selected root is used; if no root is selected, the result is an empty list.
    final Optional<UpdateRootEntity> optionalSelectedRootEntity = listOfRootUpdateEntity.stream()
        .filter( updateRootEntity -> updateRootEntity.selectedProperty().get() ).findFirst();
    if ( optionalSelectedRootEntity.isPresent() ) {
      final UpdateRootEntity selectedRootEntity = optionalSelectedRootEntity.get();
      // A full map contributes its own packages as a whole; a partial root contributes the
      // selected children that are not hidden by a country action.
      if ( selectedRootEntity.isFullMapUpdate() ) {
        logger.info("Add {} to list of packages to download", selectedRootEntity.updateNameProperty().get() );
        result.addAll( selectedRootEntity.getListOfPackageToDownload() );
      } else {
        selectedRootEntity.getChildren().forEach( child -> {
          if ( child.selectedProperty().get() && !child.isHiddenByCountryAction() ) {
            logger.info("Add {} to list of packages to download", child.updateNameProperty().get() );
            result.addAll( child.getListOfPackageToDownload() );
          }
        } );
        // Country-action packages are added whatever their selected state.
        selectedRootEntity.getCountryActionChildren()
            .forEach( countryAction -> result.addAll( countryAction.getListOfPackageToDownload() ) );
      }
    }
    return result;
  }

  public void initScrollChangeListener( GridPane footerPane ) {
    // Each new skin brings its own scroll bar, so the scroll-bar listener is attached again, but
    // only while this screen is current.
    treeViewDownloadUpdate.skinProperty().addListener( ( observable, oldValue, newValue ) -> {
      if ( "DOWNLOAD_UPDATES".equals( Context.getInstance().getCurrentScreen() ) ) {
        ScrollUtils.setListenerOnVerticalScrollBar( treeViewDownloadUpdate, footerPane );
      }
    } );
  }

  public void initScrollListener( GridPane footerPane ) {
    // Sets the footer shadow at once when the tree's scroll bar is already visible, again only on
    // this screen.
    if ( "DOWNLOAD_UPDATES".equals( Context.getInstance().getCurrentScreen() ) ) {
      ScrollUtils.initShadowIfScrollIsVisible( treeViewDownloadUpdate, footerPane );
    }
  }
}
