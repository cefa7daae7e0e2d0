/*
 * Lists three role constants, whose declaration order gives ordinals 0 to 2.
 */
package com.callemex.toolbox.dealer.model.okta;

public enum OktaRole {
    DTB_ADMIN, 
    DTB_USER, 
    DTB_CLOUD
}
