package com.callemex.toolbox.transverse.model;

import java.util.UUID;

public class InstallUUIDBean {
    
    private UUID uuid;
    
    private boolean install;

    /**
     * @return the uuid
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * @param uuid the uuid to set
     */
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * @return the install
     */
    public boolean isInstall() {
        return install;
    }

    /**
     * @param install the install to set
     */
    public void setInstall(boolean install) {
        this.install = install;
    }

   
}
