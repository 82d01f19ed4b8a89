/*
 * Carries an OTAExceptionType beside the message for firmware update failures. toString shows the
 * type and the message together.
 */
package com.pelbedex.ble.exception;

public class OTAException extends Exception {

    public enum OTAExceptionType {
        FILE_LOST,
        FILE_WRONG_FORMAT,
        VERSION_WRONG_FORMAT,
        DEVICE_CODE_NOT_MATCH,
        ID_MARK_NOT_MATCH,
        SKU_NOT_MATCH,
        DEVICE_LOST
    }

    /**
     * Public and final with no getter, so callers read it directly, as the tests do.
     */
    public final OTAExceptionType type;

    public OTAException(OTAExceptionType type, String description) {
        super(description);
        this.type = type;
    }

    @Override
    public String toString() {
        return "OTAException{type=" + type + ", description='" + getMessage() + "'}";
    }
}
