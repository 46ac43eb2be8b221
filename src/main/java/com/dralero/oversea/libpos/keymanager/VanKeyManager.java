/*
 * Exposes one static entry point that hands back the triple from KeyFactory.create().
 */
package com.dralero.oversea.libpos.keymanager;

import androidx.annotation.Keep;

import h2.Triple;

import i2.KeyFactory;

@Keep
public class VanKeyManager {

    /**
     * Nothing is cached, so each call performs a fresh create() call.
     */
    public static Triple<Object, Object, Object> welbenia() {
        return KeyFactory.create();
    }


}
