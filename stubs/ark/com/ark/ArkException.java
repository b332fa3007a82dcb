package com.ark;

/** Stand-in for the com.ark hearing-aid SDK, which can't be had (see README): the SDK's error. */
public class ArkException extends Exception {
    public ArkException(String message) {
        super(message);
    }
}
