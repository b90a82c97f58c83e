/*
 * Copies a double array element by element into a new array of the same length.
 */
package app.curve;

public final class CurveArrays
{
    public static double[] copyArray(double[] x)
    { // only copies doubles
	final double[] res = new double[x.length];
	System.arraycopy(x, 0, res, 0, x.length);
	return res;
    }
}
