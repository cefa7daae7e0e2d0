/*
 * Holds the general settings of one settings tree item as JavaFX properties: a launch-on-startup
 * flag, a language and two favourite-country choices. Each getter returns the property object
 * itself, so bound controls and this entity share one value.
 */
package com.callemex.toolbox.dealer.entity.settings;

import com.callemex.toolbox.dealer.model.FavouriteCountryModel;
import com.callemex.toolbox.dealer.model.Language;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class SettingsGeneralCellEntity extends SettingsEntity{
	
	/**
	 * Starts false, as a SimpleBooleanProperty built with no initial value does.
	 */
	private BooleanProperty settingsLaunchOnStartUpCheckBox = new SimpleBooleanProperty();
	
	/**
	 * Starts null, like both favourite-country properties below, until a value is set.
	 */
	private ObjectProperty<Language> settingsLanguageCombobox = new SimpleObjectProperty<Language>();;
	
	private ObjectProperty<FavouriteCountryModel> settingsFirstFavouriteCountryModelCombobox = new SimpleObjectProperty<FavouriteCountryModel>();
	
	private ObjectProperty<FavouriteCountryModel> settingsSecondFavouriteCountryModelCombobox = new SimpleObjectProperty<FavouriteCountryModel>();
	
	public BooleanProperty getSettingsLaunchOnStartUpCheckBox () {
	    return this.settingsLaunchOnStartUpCheckBox ;
	}
	
	public ObjectProperty<Language> getSettingsLanguageCombobox() {
		return settingsLanguageCombobox;
	}
	
	public ObjectProperty<FavouriteCountryModel> getSettingsFirstFavouriteCountryModelCombobox() {
		return settingsFirstFavouriteCountryModelCombobox;
	}

	public ObjectProperty<FavouriteCountryModel> getSettingsSecondFavouriteCountryModelCombobox() {
		return settingsSecondFavouriteCountryModelCombobox;
	}
	
}
