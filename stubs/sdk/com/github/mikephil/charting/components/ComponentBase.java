// Stands in for MPAndroidChart 2.0.x ComponentBase: its settings are accepted and ignored.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    public void setEnabled(boolean enabled) { }

    public void setTextSize(float size) { }

    public void setTextColor(int color) { }
}
