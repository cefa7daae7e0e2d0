/*
 * Enumerates cache folders; its only constant is DATAS, whose name() is "DATAS".
 */
package com.callemex.toolbox.customer.constants;

public enum CacheFolder {

    DATAS;
}
