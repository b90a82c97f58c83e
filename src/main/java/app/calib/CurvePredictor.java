package app.calib;

public final class CurvePredictor {

    public static double[] yAxisFactors;

    // fits a cubic through ys at x = 5, 100, 300, 500 and evaluates it at xarg
    public static int predict(double[] ys, int xarg) {
        double[] fitted = new CurveFitter(
                new double[] {5, 100, 300, 500}
                , ys).coefficients;

        // Needs exactly four ys, else fitted is null; products are computed in double, and the
        // cast truncates.
        return (int)(fitted[0]+fitted[1]*xarg+fitted[2]*xarg*xarg+fitted[3]*xarg*xarg*xarg);
    }
}
