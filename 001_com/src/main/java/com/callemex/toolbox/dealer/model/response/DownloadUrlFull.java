/*
 * Response model that pairs a DataDownloadUrl payload with the inherited status and error fields.
 */
package com.callemex.toolbox.dealer.model.response;

public class DownloadUrlFull extends AbstractVcpsCVCError {
    private DataDownloadUrl data;

    public DataDownloadUrl getData() {
        return data;
    }

    public void setData(DataDownloadUrl data) {
        this.data = data;
    }
}
