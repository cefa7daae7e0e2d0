/*
 * Builds per-application directories under the folder named by the APPDATA environment variable,
 * optionally nested by suffix segments, and creates them when they do not exist yet.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.callemex.toolbox.dealer.service.ISystemService;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Singleton;

import org.apache.commons.lang3.ArrayUtils;

@Singleton
public class SystemService implements ISystemService {
    /**
     * APPDATA enviromnent variable
     */
    private static final String APPDATA = "APPDATA";


    @Override
    public File getTmpDirectory(String appName, String... suffix) {
        // The path is built first, then created only when nothing exists there.
        File rootDirectory = defaultAppDataTmpDirectory(appName, suffix).toFile();
        if (!rootDirectory.exists()) {
            // Creates the last level together with any missing parent levels.
            rootDirectory.mkdirs();
        }
        return rootDirectory;
    }

    @Override
    public Path defaultAppDataTmpDirectory(String appName, final String... suffix) {
        // With appName App and suffix a, b, more becomes App, a, b, giving APPDATA\App\a\b; a null
        // or empty suffix gives just APPDATA\App.
        String[] more = ArrayUtils.isNotEmpty(suffix) ? ArrayUtils.insert(0, suffix, new String[]{appName}) : new String[]{appName};
        String userDataTmpDirectory = System.getenv(APPDATA);
        return Paths.get(userDataTmpDirectory, more);
    }
}
