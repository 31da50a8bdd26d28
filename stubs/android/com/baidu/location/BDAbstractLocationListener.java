package com.baidu.location;

/**
 * A stand-in for the Baidu location SDK's BDAbstractLocationListener, written from this app's
 * calls: receives the fixes a LocationClient reports.
 */
public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
