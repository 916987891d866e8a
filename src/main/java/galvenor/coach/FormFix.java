package galvenor.coach;

import galvenor.VecPosition;

//The formation fixer converts formations to the 0 side's axis
public class FormFix {
	int sideBeingModeled;
	double fixOperand;
	public FormFix(int sideBeingModeled) {
		this.sideBeingModeled = sideBeingModeled;
		// This gives 1 for side 0 and -1 for side 1, so side-1 coordinates are mirrored through
		// the origin.
		fixOperand = (sideBeingModeled - 0.5)*-2;
	}

	public VecPosition fix(VecPosition position) {
		return new VecPosition(position.getX() * fixOperand, position.getY() * fixOperand);

	}
}
