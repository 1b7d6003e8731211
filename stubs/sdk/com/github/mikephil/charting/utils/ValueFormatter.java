// Stands in for MPAndroidChart 2.0.x ValueFormatter.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
