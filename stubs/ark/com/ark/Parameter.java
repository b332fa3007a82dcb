package com.ark;

/** Stand-in for the com.ark hearing-aid SDK (see README): one parameter of a memory. */
public class Parameter {
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
