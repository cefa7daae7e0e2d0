package com.callemex.toolbox.transverse.utils.markdown;

import java.util.Map;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.node.Node;
import org.commonmark.renderer.html.AttributeProvider;

/**
 * Attribute provider of the markdown renderer: gives the rendered tables the css class "table", so
 * a style sheet of the web views can style them.
 */
public class TableAttributeProviderFactory implements AttributeProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttributes(Node node, String tagName, Map<String, String> attributes) {
        // Called for every rendered element; only tables get the class, and put replaces any class
        // already set.
        if (node instanceof TableBlock) {
            attributes.put("class", "table");
        }
    }
}
