/*
 * Outcomes an automatic update can report, from uninstall-required to failure.
 */
package com.callemex.toolbox.customer.model;

public enum AutoUpdateStatus {
	UNINSTALL_REQUIRED,
	UPDATE_SUCCESS,
	ALREADY_UP_TO_DATE,
	FAILURE
}
