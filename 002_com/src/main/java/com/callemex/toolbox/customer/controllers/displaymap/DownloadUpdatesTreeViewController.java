package com.callemex.toolbox.customer.controllers.displaymap;

import com.callemex.toolbox.customer.controllers.AbstractController;
import com.callemex.toolbox.customer.entity.displaymap.CountryActionEntity;
import com.callemex.toolbox.customer.entity.displaymap.DisplayMapEntity;
import com.callemex.toolbox.customer.entity.displaymap.SelectAllUpdateEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.model.CountryActionType;
import com.callemex.toolbox.customer.utils.TextTransformUtils;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

/**
 * Controller which manage root part and leaf part of treeview of download updates screen display map
 *
 */
public class DownloadUpdatesTreeViewController extends AbstractController {

  /**
   * The image is loaded at construction, so a missing resource fails when the controller is
   * created.
   */
  private final Image chevronExpandImage = new Image( getClass().getClassLoader()
      .getResourceAsStream( "com/callemex/toolbox/customer/images/treeview_chevron_up.png" ) );

  private final Image chevronImage = new Image( getClass().getClassLoader()
      .getResourceAsStream( "com/callemex/toolbox/customer/images/treeview_chevron-left.png" ) );

  /** Size of leaf update element */
  @FXML
  private Label sizeDisplayMapLeaf;

  /** Title of update for leaf update element */
  @FXML
  private Label titleDisplayMapLeaf;

  /** Checkbox allow selection of update for leaf update element */
  @FXML
  private CheckBox checkBoxDisplayMapLeaf;

  /** Version of update for leaf update element */
  @FXML
  private Label versionDisplayMapLeaf;

  /** Version of update for root update element */
  @FXML
  private Label versionDisplayMapRoot;

  /** Size of update for root update element */
  @FXML
  private Label sizeDisplayMapRoot;

  /** Radio button allow selection of update for root update element */
  @FXML
  private RadioButton radioButtonDisplayMapRoot;

  /** Chevron which allow expanding / collapsing the root update element */
  @FXML
  private ImageView chevronDisplayMapRoot;

  private static final String DISPLAY_CHECKBOX = "displayMapCheckbox";
  private static final String DISPLAY_ALL_CHECKBOX = "displayMapSelectAllCheckbox";

  private static final String SIZE_FORMAT = "%s %s";

  /**
   * Initialize all component in updateRoot cell in tree view
   * 
   * @param entity
   *          Entity which describe update root component
   * @param codeLangue
   *          Language of screen display
   */
  public void initComponentsUpdateRootCell(final UpdateRootEntity entity, final String codeLangue) {
    // The text transform runs asynchronously, so it may finish after the bindings below.
    TextTransformUtils.textTransformAsynchronously(parentAnchorPane);
    Bindings.bindBidirectional( radioButtonDisplayMapRoot.selectedProperty(), entity.selectedProperty() );
    if ( entity.updateNameProperty().getValue() != null ) {
      radioButtonDisplayMapRoot.textProperty().setValue( getMessage( entity.updateNameProperty().getValue(),
          codeLangue ) );
    }
    // A selected radio button is disabled, so a root can't be unselected by clicking it again;
    // switching happens only by selecting another root.
    radioButtonDisplayMapRoot.disableProperty().bind( radioButtonDisplayMapRoot.selectedProperty() );
    sizeDisplayMapRoot.textProperty()
        .bind( Bindings.format( SIZE_FORMAT, entity.updateSizeToshowProperty(), entity.sizeUnitProperty() ) );
    versionDisplayMapRoot.textProperty().bind( entity.versionProperty() );
    // A chevron is shown as active only for roots with children; the full map root gets no
    // listener.
    if ( entity.getChildren() != null && !entity.getChildren().isEmpty() ) {
      if ( Boolean.TRUE.equals( entity.expandedProperty().getValue() ) ) {
        chevronDisplayMapRoot.setImage( chevronExpandImage );
      } else {
        chevronDisplayMapRoot.setImage( chevronImage );
      }
      initChevronListener( entity );
    }
    // Even positions from initializeDownloadUpdateTab give a grey background, so rows alternate
    // starting with the first root.
    if ( entity.getPosition() % 2 == 0 ) {
      parentAnchorPane.getStyleClass().add( "displayMapTreeViewCellGrey" );
    }
  }

  /**
   * Initialize all component in updateLeaf cell in tree view
   * 
   * @param entity
   *          Entity which describe update component
   */
  public void initComponentsUpdateLeafCell(final UpdateEntity entity) {
    Bindings.bindBidirectional( checkBoxDisplayMapLeaf.selectedProperty(), entity.selectedProperty() );
    Bindings.bindBidirectional( checkBoxDisplayMapLeaf.indeterminateProperty(), entity.indeterminateProperty() );
    Bindings.bindBidirectional( checkBoxDisplayMapLeaf.textProperty(), entity.updateNameProperty() );
    sizeDisplayMapLeaf.textProperty()
        .bind( Bindings.format( SIZE_FORMAT, entity.updateSizeToshowProperty(), entity.sizeUnitProperty() ) );
    versionDisplayMapLeaf.setVisible( false );
    // Both style classes are removed before one is added, because a reused cell may still carry
    // the other one.
    checkBoxDisplayMapLeaf.getStyleClass().remove( DISPLAY_CHECKBOX );
    checkBoxDisplayMapLeaf.getStyleClass().remove( DISPLAY_ALL_CHECKBOX );
    checkBoxDisplayMapLeaf.getStyleClass().add( DISPLAY_CHECKBOX );
  }

  /**
   * Initialize all component in country action cell in tree view
   * 
   * @param entity
   *          Entity which describe country action component
   */
  public void initComponentsCountryActionCell(final CountryActionEntity entity) {
    Bindings.bindBidirectional( checkBoxDisplayMapLeaf.selectedProperty(), entity.selectedProperty() );
    Bindings.bindBidirectional( checkBoxDisplayMapLeaf.textProperty(), entity.updateNameProperty() );
    // Country actions are shown but can't be toggled; getListOfPackagesToDownload adds them all.
    checkBoxDisplayMapLeaf.disableProperty().set( true );
    sizeDisplayMapLeaf.textProperty()
        .bind( Bindings.format( SIZE_FORMAT, entity.updateSizeToshowProperty(), entity.sizeUnitProperty() ) );
    versionDisplayMapLeaf.setVisible( false );
    // Only uninstall actions get their own style.
    if ( CountryActionType.UNINSTALL.equals( entity.getCountryActionType() ) ) {
      parentAnchorPane.getStyleClass().add( "displayMapCountryUninstall" );
    }
  }

  /**
   * Initialize all component in updateSelectAll cell in tree view
   * 
   * @param entity
   *          Entity which describe select all component
   */
  public void initComponentsSelectAllCell(final SelectAllUpdateEntity entity) {
    versionDisplayMapLeaf.setVisible( false );
    sizeDisplayMapLeaf.setVisible( false );
    checkBoxDisplayMapLeaf.getStyleClass().remove( DISPLAY_CHECKBOX );
    checkBoxDisplayMapLeaf.getStyleClass().remove( DISPLAY_ALL_CHECKBOX );
    checkBoxDisplayMapLeaf.getStyleClass().add( DISPLAY_ALL_CHECKBOX );
    Bindings.bindBidirectional( checkBoxDisplayMapLeaf.selectedProperty(), entity.selectedProperty() );
    Bindings.bindBidirectional( checkBoxDisplayMapLeaf.indeterminateProperty(), entity.undeterminateProperty() );
    // This is a one-way binding: the select-all label follows the entity and can't be edited from
    // the checkbox.
    checkBoxDisplayMapLeaf.textProperty().bind( entity.updateNameProperty() );
  }

  /**
   * Initialize chevron listener to manage folding / unfolding treeviewcell
   * 
   * @param entity
   *          Entity which describe update root component
   */
  private void initChevronListener(final DisplayMapEntity entity) {
    if ( entity instanceof UpdateRootEntity ) {
      final UpdateRootEntity updateEntity = (UpdateRootEntity) entity;
      // The chevron works only while its root is selected, so an unselected root can't be
      // expanded.
      chevronDisplayMapRoot.disableProperty().bind( updateEntity.selectedProperty().not() );
      chevronDisplayMapRoot.setOnMousePressed( ( final MouseEvent event ) -> updateEntity.expandedProperty()
          .setValue( !updateEntity.expandedProperty().getValue() ) );
    }
  }
}
