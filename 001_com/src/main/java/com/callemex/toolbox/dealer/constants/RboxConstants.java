/*
 * Two XML file names and one property key; the throwing constructor blocks instantiation, even
 * through reflection.
 */
package com.callemex.toolbox.dealer.constants;

public class RboxConstants {
    public static final String PRODUCT_CATALOG_XML = "productcatalog.xml";

    public static final String RBOX_REPOSITORY_OTS = "rbox.environment.repository.ots";

    public static final String CATALOGUE_XML = "catalogue.xml";

    private RboxConstants() {
        throw new IllegalAccessError("Constants class");
    }
}
