/*
 * Carries a FilesExceptionType beside the message for file-list, download and Wi-Fi failures.
 * getDescription returns the message, and toString shows both.
 */
package com.pelbedex.ble.exception;

public class FilesReceiverException extends Exception {

    public enum FilesExceptionType {
        FILE_NOT_EXIST,
        FILES_LIST_ERROR,
        BLE_REQUEST_TIMEOUT,
        WIFI_REQUEST_TIMEOUT,
        WIFI_OPERATION_TIMEOUT,
        WIFI_CONNECT_ERROR
    }

    /**
     * Final and set once in the constructor, so a handler can switch on it to tell a missing file
     * from a timeout.
     */
    public final FilesExceptionType type;

    public FilesReceiverException(FilesExceptionType type, String description) {
        super(description);
        this.type = type;
    }

    public FilesExceptionType getType() {
        return type;
    }

    public String getDescription() {
        return getMessage();
    }

    @Override
    public String toString() {
        return "FilesReceiverException{type=" + type + ", description='" + getDescription() + "'}";
    }
}
