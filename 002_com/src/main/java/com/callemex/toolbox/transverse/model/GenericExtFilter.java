package com.callemex.toolbox.transverse.model;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File name filter that accepts the files whose name ends with the given extension.
 */
public class GenericExtFilter implements FilenameFilter {

    private final String ext;

    /**
     * Constructor
     *
     * @param ext the extension to accept, with its dot (for example ".cfg")
     */
    public GenericExtFilter(String ext) {
        this.ext = ext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(File dir, String name) {
        // The match is case-sensitive and does not check the dot: ".cfg" rejects "A.CFG", and
        // "cfg" would also accept "mycfg".
        return name.endsWith(ext);
    }

}
