// Stands in for Baidu map's CoordinateConverter: the point is returned unchanged (no Baidu coordinate system here).
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType { COMMON }

    private LatLng coord;

    public CoordinateConverter from(CoordType type) { return this; }

    public CoordinateConverter coord(LatLng latLng) {
        coord = latLng;
        return this;
    }

    /**
     * The point is returned unchanged, whereas Baidu's converts it to BD-09.
     */
    public LatLng convert() { return coord; }
}
