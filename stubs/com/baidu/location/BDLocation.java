/*
 * Stand-in for the Baidu location SDK's fix (com.baidu.location.BDLocation): a type, its description
 * and the coordinates.
 */
package com.baidu.location;

public class BDLocation {
    /**
     * The Baidu SDK gives these 61, 161 and 66; here they are 1, 2 and 3.
     */
    public static final int TypeGpsLocation = 1;
    public static final int TypeNetWorkLocation = 2;
    public static final int TypeOffLineLocation = 3;
    /** No fix could be had. */
    public static final int TypeCriteriaException = 62;

    private final int locType;
    private final String locTypeDescription;
    private final double latitude;
    private final double longitude;

    BDLocation(int locType, String locTypeDescription, double latitude, double longitude) {
        this.locType = locType;
        this.locTypeDescription = locTypeDescription;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
