/*
 * Stand-in for the TSCloud SDK (not served by any registry): the error raised when a file store
 * client can't be set up.
 */
package com.tscloud.sdk.cloudindexdb.exception;

public class InitException extends Exception {

    public InitException(String message) {
        super(message);
    }
}
