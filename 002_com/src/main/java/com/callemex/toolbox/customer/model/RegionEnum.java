/*
 * Regions with lower- and upper-case spellings, plus a case-insensitive lookup from text.
 */
package com.callemex.toolbox.customer.model;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public enum RegionEnum {
    EMEA,
    RU,
    LATAM,
    ASIA,
    CNDRA,
    US,
    KOREA;

    /**
     * Uses the default locale, while getUpperCaseValue uses Locale.ENGLISH.
     */
    public String getLowerCaseValue() {
        return StringUtils.lowerCase(this.toString());
    }

    public String getUpperCaseValue() {
        return StringUtils.upperCase(this.toString(), Locale.ENGLISH);
    }

    /**
     * Compares the lowercased input with each constant's lowercased name, so "Latam" gives LATAM.
     * Null input, or text with no match such as " US" (it is not trimmed), throws
     * IllegalArgumentException.
     */
    public static RegionEnum getEnum(String value) {
        if (value == null) throw new IllegalArgumentException("null not allowed for AvNext region");
        for (RegionEnum v : values()) {
            if (StringUtils.lowerCase(value).equals(v.getLowerCaseValue())) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unknown Avnext region " + value);
    }
}
