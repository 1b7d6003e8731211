// Stands in for Baidu map's LatLng.
package com.baidu.mapapi.model;

public class LatLng {
    public LatLng(double latitude, double longitude) { }
}
