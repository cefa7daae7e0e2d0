package com.callemex.toolbox.customer.utils;

import com.callemex.toolbox.customer.entity.displaymap.DisplayMapEntity;

import javafx.beans.InvalidationListener;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeView;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

/**
 * Shows a shadow over the footer while the content above it can still scroll down, telling the
 * user that there is more to see.
 */
public class ScrollUtils {

    private ScrollUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Keeps the footer shadow up to date with the scroll pane: shown while its content is higher
     * than the view and not scrolled to the bottom.
     *
     * @param scrollPane the scroll pane above the footer
     * @param footerPane the footer
     */
    public static void initListenerScroll(ScrollPane scrollPane, GridPane footerPane) {
        // Shown only when the content is taller than the viewport and not at the bottom; content
        // of equal height gives no shadow.
        InvalidationListener listener = observable -> setFooterShadow(footerPane,
                scrollPane.getContent() != null
                        && scrollPane.getContent().getLayoutBounds().getHeight() > scrollPane.getViewportBounds().getHeight()
                        && scrollPane.getVvalue() < scrollPane.getVmax());
        scrollPane.vvalueProperty().addListener(listener);
        scrollPane.viewportBoundsProperty().addListener(listener);
        if (scrollPane.getContent() != null) {
            // Only the content set at this call is watched; content set later by setContent gets
            // no listener for its size.
            scrollPane.getContent().layoutBoundsProperty().addListener(listener);
        }
        // Listeners fire only on a change, so the shadow is set once now; the lambda ignores the
        // null observable.
        listener.invalidated(null);
    }

    /**
     * Keeps the footer shadow up to date with the vertical scroll bar of the tree: shown while the
     * bar is visible and not at the bottom. The bar exists once the tree has its skin.
     *
     * @param treeView   the tree above the footer
     * @param footerPane the footer
     */
    public static void setListenerOnVerticalScrollBar(TreeView<DisplayMapEntity> treeView, GridPane footerPane) {
        // lookupAll finds the bar only once the skin exists; before that this returns null and
        // nothing is listened to.
        ScrollBar scrollBar = getVerticalScrollBar(treeView);
        if (scrollBar != null) {
            InvalidationListener listener = observable -> setFooterShadow(footerPane, isScrollable(scrollBar));
            scrollBar.valueProperty().addListener(listener);
            scrollBar.maxProperty().addListener(listener);
            // The bar hides when every row fits, without any change of value, so its visibility is
            // watched as well.
            scrollBar.visibleProperty().addListener(listener);
        }
    }

    /**
     * Sets the footer shadow once, from the current state of the vertical scroll bar of the tree.
     *
     * @param treeView   the tree above the footer
     * @param footerPane the footer
     */
    public static void initShadowIfScrollIsVisible(TreeView<DisplayMapEntity> treeView, GridPane footerPane) {
        ScrollBar scrollBar = getVerticalScrollBar(treeView);
        setFooterShadow(footerPane, scrollBar != null && isScrollable(scrollBar));
    }

    private static ScrollBar getVerticalScrollBar(TreeView<DisplayMapEntity> treeView) {
        for (Node node : treeView.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar && ((ScrollBar) node).getOrientation() == Orientation.VERTICAL) {
                return (ScrollBar) node;
            }
        }
        return null;
    }

    private static boolean isScrollable(ScrollBar scrollBar) {
        // A value below max means that there are rows further down.
        return scrollBar.isVisible() && scrollBar.getValue() < scrollBar.getMax();
    }

    private static void setFooterShadow(GridPane footerPane, boolean visible) {
        // The shadow has radius 10 and is offset 3 pixels upward, so it falls on the content above
        // the footer; null removes it.
        footerPane.setEffect(visible ? new DropShadow(10, 0, -3, Color.rgb(0, 0, 0, 0.25)) : null);
    }
}
