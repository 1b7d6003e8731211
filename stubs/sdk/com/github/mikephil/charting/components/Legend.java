// Stands in for MPAndroidChart 2.0.x Legend: its settings are accepted and ignored.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
