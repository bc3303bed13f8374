package valrito.api;

/**
 * Fehler mit MOA-Fehlercode; ohne Code gilt 500 (unklassifizierter Fehler).
 */
public class MoaException extends Exception {

	/**
	 * Stays 500 only when the message-only constructor is used.
	 */
	private int errorCode = 500;

	public MoaException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public MoaException(String message) {
		super(message);
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
