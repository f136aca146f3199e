/*
 * Mutable result holder that SingleStageDialingWamClient fills from an IMRN reply. It holds the
 * application status code, the IMRN string and the HTTP status, and each has a default that shows
 * whether it was ever set.
 */
package com.lanvino.common.util.genband.ssd;

public class ImrnResponseDO {
    /**
     * The value -1 means that no status code has been stored yet.
     */
    private int statusCode = -1;
    /**
     * This stays null when the reply omits imrn, which the parser allows for error responses.
     */
    private String imrn = null;
    /**
     * It starts empty rather than null, so toString prints an empty description until it is set.
     */
    private String errorDescription = "";
    private int httpStatusCode = -1;

    public int getStatusCode() {
        return statusCode;
    }


    public String getImrn() {
        return imrn;
    }

 
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    
    public void setImrn(String imrn) {
        this.imrn = imrn;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }


    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }


    @Override
    public String toString() {
        return "ImrnResponseDO [statusCode=" + statusCode + ", imrn=" + imrn
                + ", errorDescription=" + errorDescription + ", httpStatusCode="
                + httpStatusCode + "]";
    }
    
}
