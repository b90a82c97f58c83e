/*
 * Builds curve data by handing x and y unchanged to CurveData.
 */
package app.curve;

public final class SimpleCurveData extends CurveData
{
    public SimpleCurveData(double[] x, double[] y)
    {
	super(x,y);
    }
}
