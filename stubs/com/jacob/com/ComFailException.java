/*
 * Stand-in for JACOB's ComFailException: the error of a COM call to the
 * stand-in QuickBooks request processor (see Dispatch). With QuickBooks on
 * Windows the real JACOB jar takes the place of this folder.
 */
package com.jacob.com;

public class ComFailException extends RuntimeException {

    int hResult;

    public ComFailException(int hResult, String description) {
        super("Source: " + Dispatch.REQUEST_PROCESSOR + "\nDescription: " + description);
        this.hResult = hResult;
    }

    public int getHResult() {
        return hResult;
    }

    /**
     * Fixed here; JACOB reports the failing call's own source.
     */
    public String getSource() {
        return Dispatch.REQUEST_PROCESSOR;
    }
}
