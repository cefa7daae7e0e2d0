/*
 * Empty marker interface implemented by the update list's entry types.
 */
package com.callemex.toolbox.dealer.entity;

public interface UpdateListEntity {

}
