/*
 * Maps a country code to an ordered list of preferred regions, read from the classpath file
 * config/regionalization.properties. That file is loaded once, on the first lookup, and kept in a
 * static field that every later call reuses. The single-region method takes the first entry of the
 * list. When no region is configured for a country, both methods fall back to EMEA.
 */
package com.callemex.toolbox.customer.utils;

import com.callemex.toolbox.customer.model.RegionEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionalizationUtils {

    private static final Logger logger = LoggerFactory.getLogger(RegionalizationUtils.class.getName());

    /**
     * Stays null until the first lookup. After that it holds the loaded properties, or an empty
     * set if loading failed, which makes every later lookup fall back to EMEA.
     */
    private static Properties regionalizationProperties = null;

    private RegionalizationUtils() throws IllegalAccessException {
        throw new IllegalAccessException("Constructor not allowed for utils");
    }

    public static List<RegionEnum> getListOfPreferredRegionForCountryCode(String countryCode) {
        logger.info("Retrieving list of preferred regions for {}", countryCode);
        // Keys are matched in upper case with the English locale, so "fr" and "FR" both read the
        // FR entry.
        final String listOfPreferredRegionProp = getRegionalizationProperties()
                .getProperty(StringUtils.upperCase(countryCode, Locale.ENGLISH));
        List<RegionEnum> result = new ArrayList<>();
        if (StringUtils.isNotBlank(listOfPreferredRegionProp)) {
            logger.debug("List of preferred regions : {}", listOfPreferredRegionProp);
            // Each comma-separated value must equal a RegionEnum constant name apart from case,
            // and surrounding spaces are not trimmed. For example, "emea,apac" gives [EMEA, APAC],
            // while "EMEA, APAC" makes valueOf throw IllegalArgumentException.
            String[] array = listOfPreferredRegionProp.split(",");
            for (String value : array) {
                logger.debug("Convert {} value to enum object", value);
                result.add(RegionEnum.valueOf(StringUtils.upperCase(value, Locale.ENGLISH)));
            }
        }
        else {
            logger.warn("No preferred region for current country. Using default region");
            result.add(RegionEnum.EMEA);
        }
        return result;
    }

    public static RegionEnum getFirstPreferredRegionForCountryCode(String countryCode) {
        logger.info("Retrieving first preferred region for {}", countryCode);
        List<RegionEnum> list = getListOfPreferredRegionForCountryCode(countryCode);
        // The list can be empty when the property holds only commas, because splitting "," gives
        // no elements.
        if (list.isEmpty()) {
            logger.warn("List of preferred region is empty ! using default {} region", RegionEnum.EMEA);
            return RegionEnum.EMEA;
        }
        return list.get(0);
    }

    private static Properties getRegionalizationProperties() {
        if (regionalizationProperties != null) {
            return regionalizationProperties;
        }
        regionalizationProperties = new Properties();
        try {
            // The properties object is stored before loading, so an IOException leaves an empty
            // set cached and the file is not read again.
            regionalizationProperties
                    .load(RegionalizationUtils.class.getClassLoader().getResourceAsStream("config/regionalization.properties"));
        }
        catch (IOException e) {
            logger.error("Unable to open configuration file ex : ", e);
        }
        return regionalizationProperties;
    }
}
