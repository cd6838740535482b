/*
 * Fits a straight line to paired samples by least squares in the constructor, which centres both
 * arrays on their means and derives slope and intercept from the centred sums. The getters and
 * toString only read the stored results.
 */
package com.renvalor.framework.ml;

/**
 * Ordinary least-squares fit of y = slope * x + intercept.
 */
public class LinearRegression {

	private final double slope;
	private final double intercept;

	public LinearRegression(double[] x, double[] y) {
		// y is read with the same indices, so it must be at least as long as x. With n of 0 the
		// means are NaN and so is the intercept.
		int n = x.length;
		double sumX = 0, sumY = 0;
		for (int i = 0; i < n; i++) {
			sumX += x[i];
			sumY += y[i];
		}
		double meanX = sumX / n, meanY = sumY / n;
		double xx = 0, xy = 0;
		for (int i = 0; i < n; i++) {
			xx += (x[i] - meanX) * (x[i] - meanX);
			xy += (x[i] - meanX) * (y[i] - meanY);
		}
		// When all x values are equal, xx is 0 and the slope is set to 0, so the intercept is the
		// mean of y. For example, x={1,2,3} and y={2,4,6} give xx=2 and xy=4, so the slope is 2
		// and the intercept is 0.
		slope = xx == 0 ? 0 : xy / xx;
		intercept = meanY - slope * meanX;
	}

	public double getSlope() {
		return slope;
	}

	public double getIntercept() {
		return intercept;
	}

	@Override
	public String toString() {
		return "y = " + slope + " * x + " + intercept;
	}
}
