// Stands in for MPAndroidChart 2.0.x Legend: keeps its settings.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
