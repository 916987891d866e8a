package galvenor.coach;

import java.io.Serializable;

/*
 * The SubPattern class contains Objects and indeces that will refer to
 * appropriate values in various SimpleCollectible structures.
 */
public class SubPattern implements Serializable {

  // Serves as the box containing the coordinates that will mark off
  // the area we need to check.
  // NOTE: Need to consider possibilities to cover coordinate range.
  public Object feature;

  //choice of conditionsStorage0 or conditionsStorage1
  public int whichCondObject;
  //can be one index, or two (e.g. kickDirCount[runner][nextAngle])
  public int[] whichCondIndex;
  //determines if the feature grabbed is from baseCond or patternCond
  public int whichFeatStorObject;

  //index of choice... needs to be int array to work with feature
  public int[] whichFeatIndex;

  /**
   * Stores the given arrays and object as they are; later changes by the caller are visible here.
   */
  public SubPattern(Object f, int wco, int[] wci, int wfco, int[] wfi) {
    feature = f;
    whichCondObject = wco;
    whichCondIndex = wci;
    whichFeatStorObject = wfco;
    whichFeatIndex = wfi;

  }
}
