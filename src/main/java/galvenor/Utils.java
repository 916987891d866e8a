package galvenor;

public class Utils {

  /**
   * Returns -1, 0 or 1 by the sign of d.
   */
  public static int sign(double d) {
    // Math.signum gives 0.0 for zero and NaN for NaN, and both cast to 0.
    return (int) Math.signum(d);
  }

  /**
   * Player IDs 0-10 are the left team (side 0), 11-21 the right team (side 1).
   */
  public static int getSideFromID(int id) {
    return id < 11 ? 0 : 1;
  }
}
