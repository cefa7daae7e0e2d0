/*
 * Three outcomes of an application update: done, JRE update, or none.
 */
package com.callemex.toolbox.dealer.constantes;

public enum ApplicationUpdateStatus {
    UPDATE_DONE,
    UPDATE_JRE,
    NO_UPDATE;
}
