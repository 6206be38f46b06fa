/*
 * Plain data filled in by BleScanner's scan callback, where name is never null and is "" when none
 * was advertised.
 */
package com.zenlavik.common;

/**
 * A Bluetooth LE device seen by BleScanner: its address and advertised name.
 */
public class Callback {
    public String mac;
    public String name;
}
