package galvenor.coach;

import java.io.Serializable;
import java.util.ArrayList;

import galvenor.Utils;

/**
 * Contains all info for a Pattern and classifying instances
 */
public class Pattern implements Serializable, Comparable<Pattern> {

  ArrayList<FeaturesStorage> baseFeatStorArray = new ArrayList<FeaturesStorage>();
  ArrayList<FeaturesStorage> patternFeatStorArray = new ArrayList<FeaturesStorage>();
  ArrayList<WeightStorage> weightStorArray = new ArrayList<WeightStorage>();

  double pattTotFWt; // For comparing pattern weights
  double patternScore = 0; //For Classifying a pattern

  double scoreSum;
  String patternName;
  // Empty constructor.
  public Pattern() {
  }

  /**
   * Orders patterns by their score.
   */
  public int compareTo(Pattern pattComp) {
    // Utils.sign of the score difference gives the order, so patterns with equal scores compare as
    // 0 even when their weights differ.
    return Utils.sign(this.patternScore - pattComp.patternScore);
  }

  /**
   * Retrieves the amount of instances saved in record.
   *
   * @return The amount of instances held by the Pattern;
   */
  public int size() {

    // Counts base feature entries only; the pattern and weight lists are grown together with it,
    // so each holds one entry per stored analysis.
    return baseFeatStorArray.size();
  }

  // Add up the total weights so we can compare patterns
  public void getPattTotWts() {
    // Reset first so calling this again after adding another weight entry recomputes the sum
    // rather than adding to the old one.
    pattTotFWt = 0;
    for (int i = 0; i < weightStorArray.size(); i++) {
      pattTotFWt += weightStorArray.get(i).totalFormWt;
      pattTotFWt += weightStorArray.get(i).totalPassWt;
      pattTotFWt += weightStorArray.get(i).totalKickDWt;
    }
  }
} // end class Pattern
