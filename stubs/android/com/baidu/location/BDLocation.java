package com.baidu.location;

/**
 * A stand-in for the Baidu location SDK's BDLocation, written from this app's calls: one fix as
 * LocationClient reports it (locType 61 for a fix, 167 for none).
 */
public class BDLocation {
    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String addrStr;

    BDLocation(int locType, double latitude, double longitude, String addrStr) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrStr = addrStr;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
