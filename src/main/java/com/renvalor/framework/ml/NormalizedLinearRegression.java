/*
 * Fits a least-squares line to (x, y) pairs after rescaling both axes, so the stored slope and
 * intercept are in normalized units rather than the caller's units. The constructor does all the
 * work once. It divides x by 1000, scales x into [0, 1] by its min and max, and turns y into
 * z-scores using the sample standard deviation. The slope and intercept of those scaled values go
 * into final fields that the getters and toString only read.
 */
package com.renvalor.framework.ml;

/**
 * The class implements robust linear regression algorithm.
 * In other words, even if X (x1, x2..) and Y (y1, y2) values
 * are far apart, then also this code will work correctly. 
 * 
 */
public class NormalizedLinearRegression {

    private final double normalizedSlope;

    private final double normalizedIntercept;

    /**
     * Both arrays must have the same length. Fewer than two points, or all x equal, gives NaN for
     * both results instead of an exception. Example: x {0, 1000, 2000} and y {1, 3, 5} give z {0,
     * 0.5, 1}, w {-1, 0, 1}, slope 2 and intercept -1.
     */
    public NormalizedLinearRegression(double[] x, double[] y) {

        int len = x.length;
        if (y.length != len) {
            throw new IllegalArgumentException("array lengths are not equal");
        }

        if (len < 2) {
            this.normalizedSlope = Double.NaN;
            this.normalizedIntercept = Double.NaN;
            return;
        }

        double[] xInSeconds = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            xInSeconds[i] = x[i] / 1000d;
        }

        /**
         * Check 1: compute min and max of x
         */
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        for (double x1 : xInSeconds) {
            if (x1 < minX) {
                minX = x1;
            }
            if (x1 > maxX) {
                maxX = x1;
            }
        }
        double rangeX = maxX - minX;
        if (rangeX == 0) {
            this.normalizedSlope = Double.NaN;
            this.normalizedIntercept = Double.NaN;
            return;
        }

        /**
         * normalize x
         */
        double[] z = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            z[i] = (xInSeconds[i] - minX) / rangeX;
        }

        /**
         * Check 2: compute mean and standard deviation of y, its spread is usually far wider than the range of x
         */
        double meanY = 0.0;
        for (double y1 : y) {
            meanY = meanY + y1;
        }
        meanY = meanY / len;

        double sdY = 0.0;
        for (double y1 : y) {
            sdY = sdY + Math.pow((y1 - meanY), 2);
        }
        // Dividing by len - 1 gives the sample standard deviation; len is at least 2 here, so the
        // divisor is never zero.
        sdY = Math.sqrt(sdY / (len - 1));

        /**
         * normalize y 
         */
        double[] w = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            // When all y are equal, every w is 0, so num is 0 and the slope comes out 0 rather
            // than NaN.
            w[i] = (sdY == 0.0) ? 0.0 : (y[i] - meanY) / sdY;
        }

        double sumNormX = 0.0;
        double sumNormY = 0.0;
        for (int i = 0; i < len; i++) {
            sumNormX = sumNormX + z[i];
            sumNormY = sumNormY + w[i];
        }
        double meanNormX = sumNormX / len;
        double meanNormY = sumNormY / len;

        double num = 0.0;
        double den = 0.0;
        for (int i = 0; i < len; i++) {
            num = num + (z[i] - meanNormX) * (w[i] - meanNormY);
            den = den + Math.pow(z[i] - meanNormX, 2);
        }

        // den is never zero here, because the range check guarantees at least two z values differ
        // (0 and 1).
        this.normalizedSlope = num / den;
        this.normalizedIntercept = meanNormY - this.normalizedSlope * meanNormX;
    }

    public double getNormalizedSlope() {
        return this.normalizedSlope;
    }

    public double getNormalizedIntercept() {
        return this.normalizedIntercept;
    }

    @Override
    public String toString() {
        String value = String.format("normalizedSlope: %.2f, normalizedIntercept: %.2f", this.normalizedSlope, this.normalizedIntercept);
        return value;
    }

}
