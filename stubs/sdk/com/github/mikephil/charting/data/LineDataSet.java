// Stands in for MPAndroidChart 2.0.x LineDataSet: keeps the entries list it is given and its style.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {
    private final List<Entry> yVals;
    private final String label;
    private float yMin;
    private float yMax;
    private int color = 0xff8ceaff;
    private int circleColor = 0xff8ceaff;
    private float circleSize = 8f;
    private float lineWidth = 2.5f;
    private boolean drawCircleHole = true;
    private boolean drawValues = true;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        yMin = yMax = 0;
        for (int i = 0; i < yVals.size(); i++) {
            float v = yVals.get(i).getVal();
            yMin = i == 0 ? v : Math.min(yMin, v);
            yMax = i == 0 ? v : Math.max(yMax, v);
        }
    }

    public List<Entry> getYVals() { return yVals; }

    public int getEntryCount() { return yVals.size(); }

    public String getLabel() { return label; }

    public float getYMin() { return yMin; }

    public float getYMax() { return yMax; }

    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }

    public void setCircleColor(int color) { circleColor = color; }

    public void setCircleSize(float size) { circleSize = size; }

    public void setLineWidth(float width) { lineWidth = width; }

    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }
}
