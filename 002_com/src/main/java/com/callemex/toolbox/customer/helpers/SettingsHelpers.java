/*
 * Converts application settings both ways between the stored SettingsEntity and the SettingsBean,
 * whose accessors expose property-style values. entityToBean copies the language code and each
 * proxy field, turning the proxy type into its toString() text. beanToEntity reads that text back
 * into a ProxyConfigs value with a case-sensitive match, and any text it does not recognise
 * becomes AUTO.
 */
package com.callemex.toolbox.customer.helpers;

import com.callemex.toolbox.customer.beans.SettingsBean;
import com.callemex.toolbox.customer.entity.SettingsEntity;
import com.callemex.toolbox.customer.model.Language;
import com.callemex.toolbox.customer.model.ProxyConfigs;

/**
 * Class in charge of transformations processes
 *
 */
public class SettingsHelpers {
    /**
     * Only static conversions live here, so no instance is ever created.
     */
    private SettingsHelpers() {
        // Private constructor in case this helper is just for static methods
    }


    /**
     * Transform data from entity to bean
     *
     * @param settingsEntity
     * @return
     */
    public static SettingsBean entityToBean(SettingsEntity settingsEntity) {

        SettingsBean bean = new SettingsBean();
        // The Language object is built from both code and value, but only its code is copied into
        // the bean.
        Language language = new Language(settingsEntity.getLanguageCode(), settingsEntity.getLanguageValue());
        bean.language().setCode(language.getCode());
        // getProxyType() must be non-null, because toString() is called on it directly.
        bean.proxyConfiguration().setValue(settingsEntity.getProxyType().toString());
        bean.httpProxyHost().setValue(settingsEntity.getHttpProxyHost());
        bean.httpProxyPort().setValue(settingsEntity.getHttpProxyPort());
        bean.manualProxyUser().setValue(settingsEntity.getManualProxyUser());
        bean.manualProxyPassword().setValue(settingsEntity.getManualProxyPassword());
        bean.systemProxyUser().setValue(settingsEntity.getSystemProxyUser());
        bean.systemProxyPassword().setValue(settingsEntity.getSystemProxyPassword());
        return bean;
    }

    /**
     * This methode transform the settings bean to settings entity
     *
     * @param settingsBean
     * @return
     */
    public static SettingsEntity beanToEntity(SettingsBean settingsBean) {
        SettingsEntity entity = new SettingsEntity();
        entity.setLanguageCode(settingsBean.language().getCode());
        // The language value is read from the bean even though entityToBean sets only the code.
        entity.setLanguageValue(settingsBean.language().getValue());

        // A null proxy configuration string makes this switch throw a NullPointerException. The
        // match is exact, so "MANUAL" maps to MANUAL but "manual" falls through to the default
        // AUTO.
        switch (settingsBean.proxyConfiguration().getValue()) {
            case "NO_PROXY":
                entity.setProxyType(ProxyConfigs.NO_PROXY);
                break;
            case "MANUAL":
                entity.setProxyType(ProxyConfigs.MANUAL);
                break;
            case "AUTO":
                entity.setProxyType(ProxyConfigs.AUTO);
                break;
            default:
                entity.setProxyType(ProxyConfigs.AUTO);
                break;
        }

        // The host, port, user and password fields are copied unchanged whatever proxy type was
        // chosen, so manual and system credentials are both kept.
        entity.setHttpProxyHost(settingsBean.httpProxyHost().getValue());
        entity.setHttpProxyPort(settingsBean.httpProxyPort().getValue());
        entity.setManualProxyUser(settingsBean.manualProxyUser().getValue());
        entity.setManualProxyPassword(settingsBean.manualProxyPassword().getValue());
        entity.setSystemProxyUser(settingsBean.systemProxyUser().getValue());
        entity.setSystemProxyPassword(settingsBean.systemProxyPassword().getValue());
        return entity;
    }

}
