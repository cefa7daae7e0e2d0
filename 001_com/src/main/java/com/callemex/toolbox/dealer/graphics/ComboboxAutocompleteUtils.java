package com.callemex.toolbox.dealer.graphics;

import java.util.function.BiPredicate;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;

/**
 * Autocompletion on combo boxes: what the user types filters the items of the list.
 */
public class ComboboxAutocompleteUtils {

	/**
	 * Key under which the combo box keeps its full list of items, so that a later call filters the
	 * same list and not an already filtered one.
	 */
	private static final String SOURCE_ITEMS_KEY = ComboboxAutocompleteUtils.class.getName() + ".sourceItems";

	/**
	 * Static helpers only; never instantiated.
	 */
	private ComboboxAutocompleteUtils() {
	}

	/**
	 * Makes the combo box editable; each key typed shows only the items for which the filter
	 * returns true. A new call replaces the filter of the previous one.
	 *
	 * @param comboBox the combo box, with its items already set
	 * @param filter   given the typed text and an item, tells whether the item is shown
	 * @param <T>      the type of the items
	 */
	@SuppressWarnings("unchecked")
	public static <T> void enableAutocompletionOnCombobox(ComboBox<T> comboBox, BiPredicate<String, T> filter) {
		// The first call stores the unfiltered items. Later calls reuse them, since getItems() may
		// by then return an earlier FilteredList.
		final ObservableList<T> sourceItems = (ObservableList<T>) comboBox.getProperties().computeIfAbsent(SOURCE_ITEMS_KEY, key -> comboBox.getItems());
		final FilteredList<T> filteredItems = new FilteredList<>(sourceItems);

		comboBox.setEditable(true);
		comboBox.getEditor().setOnKeyReleased(event -> {
			final KeyCode code = event.getCode();
			// Keys that move in, confirm or leave the editor keep the current filter and list.
			if (code.isNavigationKey() || code == KeyCode.ENTER || code == KeyCode.ESCAPE || code == KeyCode.TAB) {
				return;
			}
			final String typedText = comboBox.getEditor().getText() == null ? "" : comboBox.getEditor().getText();
			// Filtering may clear the selection, which empties the editor: the typed text is put back.
			filteredItems.setPredicate(item -> item != null && filter.test(typedText, item));
			// The filtered list is set only once; after that, a new predicate alone refilters it.
			if (comboBox.getItems() != filteredItems) {
				comboBox.setItems(filteredItems);
			}
			comboBox.getEditor().setText(typedText);
			comboBox.getEditor().positionCaret(typedText.length());
			// When nothing matches, the popup is hidden rather than shown empty.
			if (filteredItems.isEmpty()) {
				comboBox.hide();
			} else {
				comboBox.show();
			}
		});
	}
}
