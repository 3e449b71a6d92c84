/*
 * Checked exception with an optional message; the no-argument form leaves the message null.
 */
package jp.obririx.android.common.iab.util;

public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	public IabException() { }
    
    public IabException(String message) {
        super(message);
    }
}
