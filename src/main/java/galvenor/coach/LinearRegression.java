/*
 * Fits a least-squares line to points fed in one at a time, keeping only the count and running
 * sums of x, y, x², xy and y², so memory stays constant however many points are added. Callers add
 * points with addPoint and then ask for the line or its RMS error, both computed from those sums,
 * while reset clears them for reuse. main fits four sample points as a demonstration.
 */
package galvenor.coach;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import galvenor.VecPosition;
import galvenor.geom.Line;

public class LinearRegression implements Serializable {
    int m_numPoints;
    double m_sumX;
    double m_sumY;
    double m_sumXX;
    double m_sumXY;
    double m_sumYY;

    public LinearRegression() {
        reset();
    }

    public void reset() {
        m_numPoints = 0;
        m_sumX = 0.;
        m_sumY = 0.;
        m_sumXX = 0.;
        m_sumXY = 0.;
        m_sumYY = 0.;
    }

    public void addPoint(VecPosition p) {
        m_numPoints++;
        m_sumX += p.getX();
        m_sumY += p.getY();
        m_sumXX += p.getX() * p.getX();
        m_sumXY += p.getX() * p.getY();
        m_sumYY += p.getY() * p.getY();
    }

    public int getNumPoints() {
        return m_numPoints;
    }

    public Line getBestFitLine() throws InsufficientDataException {
        if (m_numPoints < 2)
            throw new InsufficientDataException("getBestFitLine: need at least two points to make line");

        // Sxx and Sxy are the centered sums; in the demo they are 14 - 6·6/4 = 5 and 19.8 - 6·10/4
        // = 4.8.
        double Sxx = m_sumXX - m_sumX * m_sumX / m_numPoints;
        double Sxy = m_sumXY - m_sumX * m_sumY / m_numPoints;

        // When every x is (nearly) equal the slope is undefined, so a vertical line through the
        // mean x is returned; its first coefficient of 0 is what getRMSError(points) checks for.
        if (Math.abs(Sxx) <= 0.00001)
            return new Line(0.0, 1.0, -m_sumX / m_numPoints);

        double m = Sxy / Sxx;
        // The line is stored as y - m·x + B = 0 with B = -(mean y - m·mean x). For the demo points
        // in main, m = 0.96 and the intercept is 1.06.
        double B = (m * m_sumX - m_sumY) / m_numPoints;

        return new Line(1.0, -m, B);
    }

    // this method computes the root-mean-squared error for lines of the form y = mx + b
    public double getRMSError() throws InsufficientDataException {
        if (m_numPoints < 3)
            throw new InsufficientDataException(
                    "getMeanSquaredError: need at least three points to compute error");

        double Sxx = m_sumXX - m_sumX * m_sumX / m_numPoints;
        double Sxy = m_sumXY - m_sumX * m_sumY / m_numPoints;
        double Syy = m_sumYY - m_sumY * m_sumY / m_numPoints;

        // Syy - Sxy²/Sxx is the residual sum of squares, divided by n - 2 degrees of freedom; the
        // demo gives 4.62 - 4.608 = 0.012, so sqrt(0.006) ≈ 0.077.
        return Math.sqrt((Syy - Sxy * Sxy / Sxx) / (m_numPoints - 2));
    }

    public double getRMSError(Collection<VecPosition> points) throws InsufficientDataException {
        if (points == null || points.size() < 3)
            throw new InsufficientDataException(
                    "getMeanSquaredError: need at least three points to compute error");

        // The line comes from the added points, while the error is measured over the given
        // collection, which may be a different set; fewer than two added points throws here.
        Line l = getBestFitLine();

        if (l.getA() == 0)
            return Double.MAX_VALUE;

        double err = 0.;

        //compute error
        for (VecPosition p : points)
            err += Math.pow(p.getY() - l.getYGivenX(p.getX()), 2);

        return Math.sqrt(err / (points.size() - 2));
    }

    public static void main(String args[]) throws Exception {
        LinearRegression regression = new LinearRegression();
        List<VecPosition> points = new ArrayList<VecPosition>();

        points.add(new VecPosition(0., 1.));
        points.add(new VecPosition(1., 2.1));
        points.add(new VecPosition(3., 3.9));
        points.add(new VecPosition(2., 3.));

        for (VecPosition p : points)
            regression.addPoint(p);

        Line l = regression.getBestFitLine();
        System.out.println("m: " + l.getSlope());
        System.out.println("b: " + l.getYIntercept());
        System.out.println("error1: " + regression.getRMSError());
        System.out.println("error2: " + regression.getRMSError(points));
    }
}
