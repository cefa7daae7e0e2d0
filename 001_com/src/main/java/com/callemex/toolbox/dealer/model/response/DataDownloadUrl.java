package com.callemex.toolbox.dealer.model.response;

/**
 * Data node of a download URL response; no caller reads anything from it.
 */
public class DataDownloadUrl {
}
