/*
 * Declares a fixed set of three brand constants, in declaration order.
 */
package com.callemex.toolbox.transverse.model.okta;

public enum OktaBrand {
    RENAULT,
    NISSAN,
    MITSUBISHI;
}
