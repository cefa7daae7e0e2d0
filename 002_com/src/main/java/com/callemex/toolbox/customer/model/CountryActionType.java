/*
 * The two actions on a country: install or uninstall.
 */
package com.callemex.toolbox.customer.model;

public enum CountryActionType {
    INSTALL,
    UNINSTALL
}
