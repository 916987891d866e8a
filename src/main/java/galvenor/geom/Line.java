package galvenor.geom;

/**
 * The line a·y + b·x + c = 0. With a = 0 it is the vertical line x = -c/b.
 */
public class Line {

  private final double a;
  private final double b;
  private final double c;

  public Line(double a, double b, double c) {
    this.a = a;
    this.b = b;
    this.c = c;
  }

  public double getA() {
    return a;
  }

  public double getSlope() {
    // Slope, intercept and getYGivenX divide by a, so check getA() for 0 before calling them.
    return -b / a;
  }

  public double getYIntercept() {
    return -c / a;
  }

  public double getYGivenX(double x) {
    return -(b * x + c) / a;
  }
}
