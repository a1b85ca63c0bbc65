/*
 * Holds the unchecked exception raised when an input has a type that cannot be used.
 */
package coldfusion.runtime;

public class CFPage {

	public static class InvalidInputTypeException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public InvalidInputTypeException() {
			super("The input is not of a type that can be used here.");
		}
	}
}
