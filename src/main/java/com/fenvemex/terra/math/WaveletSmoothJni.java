/*
 * Exposes a native routine that smooths a spectrum array, loaded from a shared library.
 */
package com.fenvemex.terra.math;

public class WaveletSmoothJni {
    static {
        // Runs once at class initialization, so a missing library fails before smooth is callable.
        System.loadLibrary("wavelet_smooth_jni");
    }
    
    public static native double[] smooth(double[] spectrum);
}
