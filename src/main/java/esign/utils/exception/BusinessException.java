/*
 * Checked exception whose message carries an ErrorCodes name.
 */
package esign.utils.exception;

public class BusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}
}
