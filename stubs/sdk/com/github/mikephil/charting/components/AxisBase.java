// Stands in for MPAndroidChart 2.0.x AxisBase: its settings are accepted and ignored.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    public void setDrawGridLines(boolean enabled) { }

    public void setAxisLineColor(int color) { }
}
