package com.pelbedex.ble;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * The device's licence check of the app: the app key goes to the device encrypted
 * ("*APP#appkey#", protocol 21 on) or, on older protocols, an SDK key is sent and the device's
 * answer verified ("*APP#sdkkey#"). Both need the maker's key material, which this project does
 * not hold, so no app key is produced, the SDK key sent is 16 random bytes, and no answer
 * verifies; the SDK then reports its own failure (APP_KEY, or SDK on older protocols).
 */
public final class Auth {

    private Auth() {
    }

    public static byte[] encrypt(byte[] appKey) throws GeneralSecurityException {
        throw new GeneralSecurityException("no key material for the app key");
    }

    public static byte[] init() throws GeneralSecurityException {
        byte[] sdkKey = new byte[16];
        new SecureRandom().nextBytes(sdkKey);
        return sdkKey;
    }

    public static boolean auth(byte[] sentKey, byte[] deviceData) {
        return false;
    }
}
