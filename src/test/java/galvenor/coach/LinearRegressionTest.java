/*
 * Tests the best-fit line, once with points on a known line and once with all points stacked at
 * one x.
 */
package galvenor.coach;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import galvenor.VecPosition;
import galvenor.geom.Line;

public class LinearRegressionTest {

  static LinearRegression fit(List<VecPosition> points) {
    LinearRegression lr = new LinearRegression();
    for (VecPosition p : points) {
      lr.addPoint(p);
    }
    return lr;
  }

  @Test
  public void bestFitLineHasTheSlopeAndInterceptOfThePoints() throws Exception {
    // The three points lie exactly on y = 2x + 1, so the fit has slope 2, intercept 1 and value 7
    // at x = 3.
    Line l = fit(Arrays.asList(new VecPosition(-1, -1), new VecPosition(0, 1), new VecPosition(2, 5)))
        .getBestFitLine();
    assertEquals(2, l.getSlope(), 1e-12);
    assertEquals(1, l.getYIntercept(), 1e-12);
    assertEquals(7, l.getYGivenX(3), 1e-12);
  }

  @Test
  public void pointsAtOneXGiveAVerticalLine() throws Exception {
    List<VecPosition> points = Arrays.asList(new VecPosition(3, 0), new VecPosition(3, 1), new VecPosition(3, 5));
    LinearRegression lr = fit(points);
    // An a coefficient of zero marks the vertical line x = 3, and the RMS error for that line is
    // reported as Double.MAX_VALUE.
    assertEquals(0, lr.getBestFitLine().getA(), 0);
    assertEquals(Double.MAX_VALUE, lr.getRMSError(points), 0);
  }
}
