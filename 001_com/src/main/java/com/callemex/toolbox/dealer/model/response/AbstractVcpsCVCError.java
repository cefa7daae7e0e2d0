/*
 * Holds the status and error block shared by response models: a numeric success code, a numeric
 * code and message each for vcps and cvc, an ok flag, and a string code and message. Command and
 * DownloadUrlFull extend it, so each response carries this block next to its own data. There is no
 * constructor, so the ints start at zero, the flag at false and the strings at null until a setter
 * runs.
 */
package com.callemex.toolbox.dealer.model.response;

public class AbstractVcpsCVCError {

    private int successCode;
    private int vcpsErrorCode;
    private String vcpsErrorMessage;
    private int cvcErrorCode;
    private String cvcErrorErrorMessage;
    private boolean isOk;
    private String errorCode;
    private String errorMessage;

    public int getVcpsErrorCode() {
        return vcpsErrorCode;
    }

    public void setVcpsErrorCode(int vcpsErrorCode) {
        this.vcpsErrorCode = vcpsErrorCode;
    }

    public String getVcpsErrorMessage() {
        return vcpsErrorMessage;
    }

    public void setVcpsErrorMessage(String vcpsErrorMessage) {
        this.vcpsErrorMessage = vcpsErrorMessage;
    }

    public int getCvcErrorCode() {
        return cvcErrorCode;
    }

    public void setCvcErrorCode(int cvcErrorCode) {
        this.cvcErrorCode = cvcErrorCode;
    }

    public String getCvcErrorErrorMessage() {
        return cvcErrorErrorMessage;
    }

    public void setCvcErrorErrorMessage(String cvcErrorErrorMessage) {
        this.cvcErrorErrorMessage = cvcErrorErrorMessage;
    }

    public int getSuccessCode() {
        return successCode;
    }

    public void setSuccessCode(int successCode) {
        this.successCode = successCode;
    }

    /**
     * The boolean getter uses the is prefix, so bean-style tools such as Jackson see this property
     * as ok rather than isOk.
     */
    public boolean isOk() {
        return isOk;
    }

    public void setOk(boolean isOk) {
        this.isOk = isOk;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
