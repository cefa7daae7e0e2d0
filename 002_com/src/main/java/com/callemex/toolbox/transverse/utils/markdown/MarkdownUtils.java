/*
 * Converts Markdown text to an HTML string with CommonMark, adding support for tables, heading
 * anchors and automatic links. The parser and renderer are built afresh on every call, and the
 * renderer takes its attribute providers from TableAttributeProviderFactory.
 */
package com.callemex.toolbox.transverse.utils.markdown;

import java.util.Arrays;
import java.util.List;

import org.commonmark.Extension;
import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.ext.heading.anchor.HeadingAnchorExtension;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarkdownUtils {
    private final static Logger LOG = LoggerFactory.getLogger(MarkdownUtils.class);

    private MarkdownUtils() {
    }

    public static String convertMarkdownToHtml(String markdownContent) {
        // The whole input is logged at debug level, so large documents produce large log entries.
        LOG.debug("Parsing markdown content : {}", markdownContent);
        // The parser and the renderer get the same extension list, so nodes the extensions create
        // while parsing are also rendered.
        List<Extension> extensionList = Arrays.asList(TablesExtension.create(), HeadingAnchorExtension.create(), AutolinkExtension.create());
        Parser parser = Parser.builder().extensions(extensionList).build();
        Node document = parser.parse(markdownContent);
        // A new attribute provider is created for each render context.
        HtmlRenderer renderer = HtmlRenderer.builder().attributeProviderFactory((context)
                -> new TableAttributeProviderFactory()).extensions(extensionList).build();
        String rendered = renderer.render(document);
        LOG.debug("Parsed markdown content to HTML : {}", rendered);

        return rendered;
    }
}
