// Stands in for MPAndroidChart 2.0.x LineDataSet: keeps the entries list it is given; its style settings are ignored.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {
    private final List<Entry> yVals;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
    }

    public void notifyDataSetChanged() { }

    public List<Entry> getYVals() { return yVals; }

    public void setColor(int color) { }

    public void setCircleColor(int color) { }

    public void setCircleSize(float size) { }

    public void setLineWidth(float width) { }

    public void setDrawCircleHole(boolean enabled) { }

    public void setDrawValues(boolean enabled) { }
}
