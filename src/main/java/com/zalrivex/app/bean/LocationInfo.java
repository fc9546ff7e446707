/*
 * Holds the last known latitude and longitude as statics, both starting at 0.
 */
package com.zalrivex.app.bean;

public class LocationInfo {

    public static double latitude = 0d;
    public static double longitude = 0d;
}
