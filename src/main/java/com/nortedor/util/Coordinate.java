package com.nortedor.util;

/**
 * A latitude/longitude pair; Settings keeps it as Gson JSON, so the public field names are the
 * stored keys.
 */
public class Coordinate {

    /**
     * These names are the stored keys, so renaming them stops saved values from reading back.
     */
    public double latitude;
    public double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
