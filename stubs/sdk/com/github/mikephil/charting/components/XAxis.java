// Stands in for MPAndroidChart 2.0.x XAxis: its settings are accepted and ignored.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    public void setPosition(XAxisPosition pos) { }
}
