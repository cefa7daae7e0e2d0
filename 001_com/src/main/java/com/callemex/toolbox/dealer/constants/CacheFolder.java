/*
 * Four cache folder kinds, declared lowercase, so name() gives lowercase text.
 */
package com.callemex.toolbox.dealer.constants;

public enum CacheFolder {
    storage,
    working,
    error,
    datas
}
