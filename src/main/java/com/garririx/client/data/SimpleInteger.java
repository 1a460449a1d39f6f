/*
 * Holds one int that is read, set or incremented in place. increment has no locking and no
 * overflow check, so Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
 */
package com.garririx.client.data;

/**
 * A mutable int, for a counter shared between a final local and the callbacks that change it.
 */
public class SimpleInteger {
    private int integer;

    public SimpleInteger(int integer) {
        this.integer = integer;
    }

    public int getInteger() {
        return integer;
    }

    public void setInteger(int integer) {
        this.integer = integer;
    }

    public void increment() {
        integer++;
    }
}
