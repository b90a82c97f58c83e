package com.fenvemex.terra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.calib.CurveFitter;
import app.calib.CurvePredictor;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The spectrum processing jobs, which need no spectrometer. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {

    private final Device device = new Device(0);

    /**
     * Returns the first index holding the maximum, so ties and single-element arrays give the
     * earliest index.
     */
    private static int argMax(double[] values) {
        int best = 0;
        for (int i = 1; i < values.length; i++) if (values[i] > values[best]) best = i;
        return best;
    }

    /**
     * Root mean square difference over the length of values; truth must be at least as long.
     */
    private static double rmsError(double[] values, double[] truth) {
        double sum = 0;
        for (int i = 0; i < values.length; i++) sum += (values[i] - truth[i]) * (values[i] - truth[i]);
        return Math.sqrt(sum / values.length);
    }

    @Test
    public void waveletSmoothReducesNoiseAndKeepsThePeak() {
        // An odd length with a broad peak centred at 1023.
        int n = 2047;
        double[] truth = new double[n];
        double[] noisy = new double[n];
        // A fixed seed keeps the noise, and so the comparison, the same on every run.
        Random random = new Random(7);
        for (int i = 0; i < n; i++) {
            truth[i] = 100 + 1000 * Math.exp(-Math.pow((i - 1023) / 200.0, 2));
            noisy[i] = truth[i] + 20 * random.nextGaussian();
        }

        double[] smoothed = device.waveletSmooth(noisy);

        assertEquals(n, smoothed.length);
        // Smoothing must lower the error against the clean curve and keep the peak within 10
        // pixels of 1023.
        assertTrue(rmsError(smoothed, truth) < rmsError(noisy, truth));
        assertEquals(1023, argMax(smoothed), 10);

        double[] constant = {3.25, 3.25, 3.25, 3.25, 3.25, 3.25, 3.25};
        // A constant array and a one-element array must come back unchanged.
        assertArrayEquals(constant, device.waveletSmooth(constant), 0);
        assertArrayEquals(new double[]{5}, device.waveletSmooth(new double[]{5}), 0);
    }

    @Test
    public void removeFluorescenceFlattensASlopingBaseline() {
        double[] raw = new double[200];
        for (int i = 0; i < raw.length; i++) raw[i] = 2 * i + 500 * Math.exp(-Math.pow((i - 100) / 5.0, 2));

        // The baseline 2i rises by 398 across the array; after removal the peak at 100 must keep
        // 500 within 25, and points far from it, at 20 and 180, must drop to zero.
        double[] r = device.removeFluorescence(raw, 30);

        assertEquals(500, r[100], 25);
        assertEquals(0, r[20], 1e-9);
        assertEquals(0, r[180], 1e-9);
    }

    @Test
    public void lineInterpolationAscendingAndDescending() {
        double[] queries = {0, 1.5, 3, 3.5, 0.5, 4};
        double[] expected = {0, 25, 90, 125, 5, 160};

        // Query 3.5 lies between 90 and 160 and gives 125, 0.5 gives 5, and queries on sample
        // points return the sample.
        double[] up = device.lineInterpolation(new double[]{0, 1, 2, 3, 4}, new double[]{0, 10, 40, 90, 160}, queries);
        assertArrayEquals(expected, up, 1e-9);

        // The same samples in descending x order must give the same answers.
        double[] down = device.lineInterpolation(new double[]{4, 3, 2, 1, 0}, new double[]{160, 90, 40, 10, 0}, queries);
        assertArrayEquals(expected, down, 1e-9);
    }

    @Test
    public void findPeaksFindsTwoPeaksAndNoneInAFlatSpectrum() {
        double[] spectrum = new double[200];
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] = 10 + 800 * Math.exp(-Math.pow((i - 50) / 4.0, 2)) + 500 * Math.exp(-Math.pow((i - 120) / 4.0, 2));
        }
        // Both Gaussian peaks, at 50 and 120, are found in order, and a flat spectrum yields none.
        assertArrayEquals(new int[]{50, 120}, device.findPeaks(spectrum, 5, 0.3));

        double[] flat = new double[200];
        java.util.Arrays.fill(flat, 7);
        assertEquals(0, device.findPeaks(flat, 5, 0.3).length);
    }

    @Test
    public void curvePredictorFollowsTheCubic() {
        double[] xs = {5, 100, 300, 500};
        double[] ys = new double[4];
        for (int i = 0; i < 4; i++) ys[i] = 100 + 2 * xs[i] + 0.01 * xs[i] * xs[i] + 0.00001 * xs[i] * xs[i] * xs[i];

        // At 200 the cubic gives 100 + 400 + 400 + 80 = 980, and the prediction from the four
        // values must fall within 1 of it.
        assertEquals(980, CurvePredictor.predict(ys, 200), 1);
    }

    @Test
    public void solveRejectsInvalidSystems() {
        // A right-hand side shorter than the matrix and an all-zero matrix must both give null.
        assertNull(CurveFitter.solve(new double[][]{{1, 0}, {0, 1}}, new double[]{1}));
        assertNull(CurveFitter.solve(new double[][]{{0, 0}, {0, 0}}, new double[]{1, 2}));
    }
}
