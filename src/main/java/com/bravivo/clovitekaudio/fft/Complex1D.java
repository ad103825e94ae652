package com.bravivo.clovitekaudio.fft;

/**
 * Holds parallel arrays where index i of x and y form one complex value.
 */
public class Complex1D {

    /** Real part. */

    public double[] x;

    /** Imaginary part. */

    public double[] y;

}
