/*
 * Stand-in for the POS terminal SDK's result model (the vendor SDK is not served): the result code of
 * one SDK action, 0 for success.
 */
package com.dralero.oversea.libpos.model;

public class ActionResult {
    private final int resultCode;

    public ActionResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
