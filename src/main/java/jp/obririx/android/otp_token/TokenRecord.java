/*
 * Bare record of an ImageResources holder, a count, a string value and an enabled flag.
 */
package jp.obririx.android.otp_token;

public class TokenRecord {
	ImageResources holder;
	
	int count;
	
	String value;
	
	boolean enabled;
}
