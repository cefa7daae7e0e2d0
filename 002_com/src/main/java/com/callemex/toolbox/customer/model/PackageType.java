/*
 * Kinds of package: install, uninstall or update.
 */
package com.callemex.toolbox.customer.model;

public enum PackageType {
	INSTALL,
	UNINSTALL,
	UPDATE
}
