// Stands in for MPAndroidChart 2.0.x YAxis: its settings and value formatter are accepted and ignored.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis extends AxisBase {
    public void setLabelCount(int count) { }

    public void setValueFormatter(ValueFormatter f) { }
}
