// Stands in for MPAndroidChart 2.0.x LineData: keeps the x labels list and the data set it is given.
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class LineData {
    private final List<String> xVals;
    private final List<LineDataSet> dataSets;

    public LineData(List<String> xVals, LineDataSet dataSet) {
        this.xVals = xVals;
        this.dataSets = Collections.singletonList(dataSet);
    }

    public void notifyDataChanged() { }

    public List<String> getXVals() { return xVals; }

    public int getXValCount() { return xVals.size(); }

    public LineDataSet getDataSetByIndex(int index) { return dataSets.get(index); }
}
