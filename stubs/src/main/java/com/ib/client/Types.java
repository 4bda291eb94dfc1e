package com.ib.client;

/**
 * Stand-in for the TWS API types.
 */
public class Types {
    public enum SecType {
        FUT
    }
}
