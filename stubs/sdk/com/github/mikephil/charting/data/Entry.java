// Stands in for MPAndroidChart 2.0.x Entry: a value at an x index.
package com.github.mikephil.charting.data;

public class Entry {
    private final float val;

    /**
     * xIndex is dropped here, whereas MPAndroidChart keeps it for getXIndex.
     */
    public Entry(float val, int xIndex) {
        this.val = val;
    }

    public float getVal() { return val; }
}
