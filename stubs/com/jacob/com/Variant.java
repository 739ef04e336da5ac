/*
 * Stand-in for JACOB's Variant: the value passed to or returned by a COM call
 * of the stand-in QuickBooks request processor (see Dispatch). With QuickBooks
 * on Windows the real JACOB jar takes the place of this folder.
 */
package com.jacob.com;

public class Variant {

    Object value;

    public Variant(Object value) {
        this.value = value;
    }

    /**
     * Non-String value: ClassCastException here, IllegalStateException in JACOB.
     */
    public String getString() {
        return (String) value;
    }

    public void safeRelease() {
        value = null;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
