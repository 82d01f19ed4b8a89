package com.pelbedex.ble;

import java.security.GeneralSecurityException;

/**
 * The noise-cancellation key exchange ("*APP#algkey#"): the key sent needs the maker's key
 * material, which this project does not hold, so none is produced. The cipher key the device
 * answers with is kept for all devices.
 */
public final class NoiseCancellation {

    private static byte[] cipherKey;

    private NoiseCancellation() {
    }

    public static synchronized boolean hasCipherKey() {
        return cipherKey != null;
    }

    public static byte[] init() throws GeneralSecurityException {
        throw new GeneralSecurityException("no key material for noise cancellation");
    }

    public static synchronized void setCipherKey(byte[] key) {
        cipherKey = key;
    }
}
