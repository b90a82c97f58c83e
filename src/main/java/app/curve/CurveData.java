/*
 * Holds paired x and y sample arrays for one curve, with order fixed at 2 and a kernel width taken
 * from the point count.
 */
package app.curve;

public abstract class CurveData
{
    /** number of points */
    public final int size;
    /** degree */
    public final int order;
    /** x-axis values */
    public final double[] xValues;
    /** y-axis values */
    public final double[] yValues;
    /** kernel width */
    public final int kernelWidth;
    public int index = 0;
    public int correlated = 0;
    
    public CurveData(double[] xvals, double[] yvals)
    {
	this.size = xvals.length;
	this.order = 2;
	this.xValues = xvals;
	// The fourth root of the point count, truncated and never below 1: 256 points give 4, and 10
	// points give 1.
	this.kernelWidth = Math.max(1, (int)Math.pow(size, 0.25));
	this.yValues = yvals;
    }
}
