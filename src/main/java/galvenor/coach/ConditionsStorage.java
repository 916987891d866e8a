/*
 * Bundles one FeaturesStorage for the unconditioned case with eight more, all created empty by the
 * constructor.
 */
package galvenor.coach;

import java.io.Serializable;

public class ConditionsStorage implements Serializable {

	public FeaturesStorage trueFeatures; //the "true" condition

	public FeaturesStorage[] ballPosFeat = new FeaturesStorage[8];

	public ConditionsStorage() {
		this.trueFeatures = new FeaturesStorage();
    
		// Fills every slot, so no element of ballPosFeat is null right after construction.
		for(int i=0; i<ballPosFeat.length; i++) {
      ballPosFeat[i] = new FeaturesStorage();
		}

	}

}
