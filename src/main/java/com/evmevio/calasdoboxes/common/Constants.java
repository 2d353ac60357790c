/*
 * Holds one shared string constant; as a compile-time constant, callers inline its value.
 */
package com.evmevio.calasdoboxes.common;

public class Constants {

    public static final String URL_EVMEVIO = "http://www.vendor.example";
}
