package com.github.mikephil.charting.charts;

/**
 * Stand-in for MPAndroidChart's LineChart, which no registry here serves. The screens only
 * declare a field of this type and call nothing on it.
 */
public class LineChart {
}
