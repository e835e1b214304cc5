/*
 * Immutable result code of one preload run. OK is 0 and every error code is positive, which is how
 * isError decides.
 */
package com.minenix.balado.services.preload;

public class PreloadTourTaskStatus {

    public static final int OK = 0;

    public static final int ERROR_TIMEOUT = 1;
    public static final int ERROR_DOWNLOAD = 2;
    public static final int ERROR_CANCELLED = 3;

    private final int status;

    PreloadTourTaskStatus(int status) {
        this.status = status;
    }

    public boolean isError() {
        return status > 0;
    }

    public int getStatus() {
        return status;
    }
}
