/*
 * Classifies a series of values as stable, increasing or decreasing. A series is stable when each
 * consecutive step is under 1% of the series mean. Otherwise the least-squares slope against the
 * index is compared with the tangent of an angle parsed from a string such as tan10.
 */
package com.renvalor.framework.trend;

import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrendFinder {
    public static final Logger s_logger = LogManager.getLogger(TrendFinder.class);

    /**
     * tanDegrees parses this into tan(10°), about 0.176, the slope per index step needed to count
     * as rising or falling.
     */
    public static final String tan="tan10";

    public static Trend findTrend(List<Float> memorySizes) {

        try {
            // A slope needs at least two points, so null, empty or single-value lists report
            // UNABLE_TO_DETERMINE.
            if(memorySizes == null || memorySizes.size() < 2){
                return Trend.UNABLE_TO_DETERMINE;
            }

            int n = memorySizes.size();

            // Calculate mean of y-values
            double sumY = 0;
            for(Float value:memorySizes){
                sumY += value;
            }
            double meanY = sumY / n;

            // Check stability
            double stabilityThreshold = Math.abs(meanY) * 0.01;
            // Example: [100, 100.5, 101] has mean 100.5 and threshold 1.005, and both steps are
            // 0.5, so the result is STABLE.
            boolean isStable = true;
            for (int i = 1; i < n; i++) {
                Float diff = memorySizes.get(i)-memorySizes.get(i-1);
                if (Math.abs(diff) >= stabilityThreshold) {
                    isStable = false;
                    break;
                }
            }
            if (isStable) {
                return Trend.STABLE;
            }


            // Calculate mean of x-values
            double sumX = 0;
            for (int i = 0; i < n; i++) {
                sumX += i;
            }
            double meanX = sumX / n;

            // Calculate slope of least squares regression line
            double numerator = 0;
            double denominator = 0;
            for (int i = 0; i < n; i++) {
                double x = i;
                double y = memorySizes.get(i);
                numerator += (x - meanX) * (y - meanY);
                denominator += (x - meanX) * (x - meanX);
            }
            // The x values are 0..n-1, which are distinct when n ≥ 2. Example: [10, 20, 30] gives
            // meanX 1, meanY 20, numerator 20, denominator 2 and slope 10, so the result is
            // INCREASING.
            double slope = numerator / denominator;

            // Compare the slope against the tan threshold
            double tanThreshold = tanDegrees(tan);
            if (slope > tanThreshold) {
                return Trend.INCREASING;
            } else if (slope < -tanThreshold) {
                return Trend.DECREASING;
            }

        } catch (Exception e) {
            // Errors, such as a null element failing to unbox, fall through to STABLE rather than
            // UNABLE_TO_DETERMINE.
            s_logger.error("Failed in findTrend:"+ ExceptionUtil.getBriefDetails(e));
        }

        // Slope within the threshold (or failure): consider it stable
        return Trend.STABLE;
    }

    /**
     * Returns 0 when the text is null, lacks the tan prefix, or has a non-integer rest. A zero
     * threshold makes findTrend treat any nonzero slope as a trend.
     */
    public static double tanDegrees(String tan){
        double tangent = 0.0;
        try {
            if(!tan.startsWith("tan")){
                return tangent;
            }
            String degree  = tan.substring(3);
            int degrees = Integer.parseInt(degree);
            tangent = Math.tan(Math.toRadians(degrees));
        }catch(Exception e){
            //NOOP
        }
        return tangent;
    }

}
