/*
 * Thrown when a regression has too few points for the requested result.
 */
package galvenor.coach;

class InsufficientDataException extends Exception {
	public InsufficientDataException(String msg) {
		super(msg);
	}
};
