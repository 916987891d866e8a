package galvenor.coach;

import java.io.Serializable;

/**
 *WeightStorage contains an object for each set of weights.
 */

class WeightStorage implements Serializable {

  public double[] formationError = new double[11];
  //Total formation weight
  public double totalFormWt;

  /**
   * Only columns 0 to 10 are filled by getPassWeights; columns 11 to 21 stay 0.
   */
  public double[][] passWt = new double[11][22];
  //Be careful when populating these with loops.  Or, change the semantics
  //so that only one idx is needed!
  public double totalPassWt;

  /**
   * Scales each squared percentage difference; a 0.5 difference adds 0.25 * 0.01 = 0.0025 to the
   * total.
   */
  public double univPassNorm = .01;

  /**
   * Only columns 0 to 10 of the 17 are filled by getKickWeights, so the rest stay 0.
   */
  public double[][] kickDWt = new double[11][17];
  public double totalKickDWt;

  public double univKickDNorm = .01;

  public WeightStorage() {

  }

  // Calculates the weights of the passes.
  public void getPassWeights(FeaturesStorage b, FeaturesStorage p) {
    for (int i = 0; i < 11; i++) {
      for (int j = 0; j < 11; j++) {

        //Assigns a weight based on the difference (pass Percentages)
        passWt[i][j] = Math.pow(Math.abs(b.passPerc[i][j] - p.passPerc[i][j]), 2) * univPassNorm;
        // The total is never reset, so calling this twice on one instance counts every weight
        // twice.
        totalPassWt += passWt[i][j];
      }
    }
  }

  // Calculates the weights of the kicks.
  public void getKickWeights(FeaturesStorage b, FeaturesStorage p) {
    for (int i = 0; i < 11; i++) {
      // We use 11, not 17 here.
      for (int j = 0; j < 11; j++) {
        //doing for just angle differences now.
        kickDWt[i][j] = Math.pow(Math.abs(b.kickDPerc[i][j] - p.kickDPerc[i][j]), 2) * univKickDNorm;
        // Like totalPassWt, this accumulates across calls instead of being recomputed.
        totalKickDWt += kickDWt[i][j];
      }
    }
  }
}
