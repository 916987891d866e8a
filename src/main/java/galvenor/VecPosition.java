/*
 * Holds an immutable x, y pair used for both field points and velocities; every arithmetic method
 * returns a new instance, so positions can be shared between states and arrays without being
 * copied.
 */
package galvenor;

import java.io.Serializable;

/**
 * An immutable point or vector on the field. It is serialized inside every saved Pattern.
 */
public class VecPosition implements Serializable {

  private final double x;
  private final double y;

  public VecPosition(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /**
   * Euclidean length computed with Math.hypot, so (3, 4) gives 5.
   */
  public double getMagnitude() {
    return Math.hypot(x, y);
  }

  public double getDistanceTo(VecPosition v) {
    return Math.hypot(x - v.x, y - v.y);
  }

  public VecPosition add(VecPosition v) {
    return new VecPosition(x + v.x, y + v.y);
  }

  public VecPosition multiply(double d) {
    return new VecPosition(x * d, y * d);
  }

  public String toString() {
    return "(" + x + ", " + y + ")";
  }
}
