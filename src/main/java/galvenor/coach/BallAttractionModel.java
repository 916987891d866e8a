package galvenor.coach;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import galvenor.VecPosition;

/**
 * Takes a ball and player position to compute ball "attraction". For now, this
 * is simply modeled as a linear function of the ball position.
 */
public class BallAttractionModel implements Serializable {

  // Used to find slope of ball attraction
  LinearRegression m_lrX;
  LinearRegression m_lrY;

  // Listing of the player positions, needed for scoring.
  public ArrayList<VecPosition> playerPositionsList;

  /**
   * Both regressions start empty, so the getters below return their -1000 sentinel and getError()
   * throws until addData has been called enough times.
   */
  public BallAttractionModel() {
    playerPositionsList=new ArrayList<VecPosition>();
    m_lrX = new LinearRegression();
    m_lrY = new LinearRegression();
  }

  /**
   * Adds a data point to be used for computing ball attraction. We only care
   * about the X & Y components of the ball and player. The comp of the ball we
   * care the most about is where it currently is.
   */
  public void addData(VecPosition ballPos, VecPosition playerPos) {
    // Each axis is fitted on its own: the point is (ball coordinate, player coordinate), so the
    // fitted line gives player = slope * ball + intercept.
    VecPosition xPos = new VecPosition(ballPos.getX(), playerPos.getX());
    VecPosition yPos = new VecPosition(ballPos.getY(), playerPos.getY());
    m_lrX.addPoint(xPos);
    m_lrY.addPoint(yPos);

    // Kept in addData order, so entry i pairs with the i-th ball position the caller supplied.
    this.playerPositionsList.add(playerPos);
  }

  /**
   * Returns the fixed position this player will move towards if the ball is on top
   * of home position
   */
  public VecPosition getHomePosition() {
    try {
      // The intercepts are the fitted player coordinates for a ball at (0,0). For example,
      // player.x = 0.5*ball.x + 10 gives a home x of 10.
      return new VecPosition(m_lrX.getBestFitLine().getYIntercept(),
          m_lrY.getBestFitLine().getYIntercept());
    }
    catch (InsufficientDataException e) {
      System.err.println(e);
      // Callers must treat (-1000,-1000) as "no fit", not as a real position.
      return new VecPosition(-1000, -1000);
    }
  }

  /**
   * Returns the slope of the ball attraction.
   */
  public VecPosition getBallAttraction() {
    try {
      return new VecPosition(m_lrX.getBestFitLine().getSlope(),
          m_lrY.getBestFitLine().getSlope());
    }
    catch (InsufficientDataException e) {
      System.err.println(e);
      return new VecPosition(-1000, -1000);
    }
  }

  /**
   * A return value of zero implies a perfect fit.
   * 
   * @throws InsufficientDataException
   */
  public double getError() throws InsufficientDataException {
    return m_lrX.getRMSError() + m_lrY.getRMSError();
  }

  public double getError(
      List<VecPosition> ballPositions, List<VecPosition> playerPositions)
      throws InsufficientDataException {
    // The count comes from ballPositions only; playerPositions must be at least as long and paired
    // with it by index.
    int nPos = ballPositions.size();
    List<VecPosition> xPoints = new ArrayList<VecPosition>(nPos);
    List<VecPosition> yPoints = new ArrayList<VecPosition>(nPos);
    for (int i = 0; i < nPos; i++) {
      VecPosition ballPos = ballPositions.get(i);
      VecPosition playerPos = playerPositions.get(i);
      VecPosition xPos = new VecPosition(ballPos.getX(), playerPos.getX());
      VecPosition yPos = new VecPosition(ballPos.getY(), playerPos.getY());
      xPoints.add(xPos);
      yPoints.add(yPos);
    }
    // Uses the same per-axis pairing as addData, summing the x and y errors.
    return m_lrX.getRMSError(xPoints) + m_lrY.getRMSError(yPoints);
  }
}
