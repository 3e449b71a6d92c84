package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.managers.excxeption.VDS_PINException;
import com.cyvevex.digipass.util.VDS_Utils;

/**
 * Manages the PIN code
 */
public class VDS_PINManager {
	public String pin;
	public byte[] config = new byte[56];
	public byte[] pinBlock = new byte[11];
	public byte[] resultBlock = new byte[56];
	public DP4Java api;

	/**
	 * Constructor of VDS_PINManager
	 * 
	 * @param api
	 *            The DP4Java API
	 * @param pin
	 *            The PIN defined by the user
	 * @param conf
	 *            The PIN code configuration
	 * @param stat
	 *            The PIN code status
	 * @throws VDS_PINException
	 *             Returns an error
	 */
	public VDS_PINManager(DP4Java api, String pin, byte[] conf,
			byte[] stat) throws VDS_PINException {
		// config must be set before setPin, which reads config bytes 5 to 24.
		this.api = api;
		this.config = conf;
		setPin(pin);
		int ret = validateConfig();
		if(ret < 0) throw new VDS_PINException(ret);
		setResultBlock(stat);
		if(ret < 0) throw new VDS_PINException(ret);
	}

	/**
	 * Checks PIN pattern
	 * 
	 * @param initialPin
	 *            The initial PIN code
	 * @param pin
	 *            The PIN code to check
	 * @return Returns 0 if the PIN is accepted, -102 if it is empty, equal to
	 *         the initial PIN or a sequence with a constant step
	 */
	public static int checkPinPattern(String initialPin, String pin) {
		int pinPatternStatus = 0;
		if(pin == null || "".compareTo(pin) == 0) {
			pinPatternStatus = -102;
		} else {
			int pinLength = pin.length();
			if(initialPin != null && initialPin.length() == pinLength
					&& initialPin.compareTo(pin) == 0)
				pinPatternStatus = -102;
			else {
				boolean isPincodeNumeric = VDS_Utils.isNumeric(pin);
				byte[] pinAsBytes = pin.getBytes();
				int[] diff = new int[pinLength - 1];
				for(int i = 0; i < pinLength - 1; i++) {
					diff[i] = pinAsBytes[i] - pinAsBytes[i + 1];
					if(isPincodeNumeric) {
						if(diff[i] > 5) diff[i] -= 10;
						else if(diff[i] > -5) continue;
						else diff[i] += 10;
					}
				}
				pinPatternStatus = -102;
				for(int i = 1; i < pinLength - 1; i++) {
					if(diff[i] != diff[i - 1]) pinPatternStatus = 0;
				}
			}
		}
		return pinPatternStatus;
	}

	/**
	 * Null counts as length 0. Anything shorter than config byte 24 returns -114.
	 */
	private int checkLength(String pin) {
		int pinCodeSize;
		if(pin != null) pinCodeSize = pin.length();
		else pinCodeSize = 0;

		return pinCodeSize < config[24] ? -114 : 0;
	}

	/**
	 * Returns the first failing check: byte 23 must be 0, 1, 2 or 15 (-24); byte 24 at most 15
	 * (-25); byte 25 from 0 to 2 (-26); bytes 26 and 27 at most 15; byte 30 must be 0 or 1 (-31).
	 */
	private int validateConfig() {
		int ret = 0;
		boolean pinpolicy_0F = (config[23] & 255) != 15;
		boolean pinpolicy_01 = (config[23] & 255) != 1;
		boolean pinpolicy_02 = (config[23] & 255) != 2;
		boolean pinpolicy_00 = (config[23] & 255) != 0;
		if(pinpolicy_0F & pinpolicy_01 & pinpolicy_02 & pinpolicy_00) ret = -24;
		else if(((config[24] & 255) > 15 | (config[24] & 255) < 0)) ret = -25;
		else if(((config[25] & 255) != 2 & (config[25] & 255) != 0 & (config[25] & 255) != 1))
			ret = -26;
		else if(((config[26] & 255) > 15 | (config[26] & 255) < 0)) ret = -27;
		else if(((config[27] & 255) > 15 | (config[27] & 255) < 0)) ret = -28;
		else if(((config[28] & 255) > 255 | (config[28] & 255) < 0)) ret = -29;
		else if((((config[29] & 15) & 255) > 255 | ((config[29] & 15) & 255) < 0))
			ret = -30;
		else if((((config[29] & 240) >> 4 & 255) > 255 | ((config[29] & 240) >> 4 & 255) < 0))
			ret = -33;
		else if(((config[30] & 255) != 1 & (config[30] & 255) != 0)) ret = -31;
		return ret;
	}

	/**
	 * The first byte holds the length, then the PIN bytes follow. For example, "1234" gives {4,
	 * '1', '2', '3', '4'}.
	 */
	private void setPinBlock(byte[] pinCode) {
		this.pinBlock = new byte[pinCode.length + 1];
		this.pinBlock[0] = (byte) pinCode.length;
		System.arraycopy(pinCode, 0, this.pinBlock, 1, pinCode.length);
	}

	/**
	 * Changes the PIN code
	 * 
	 * @param oldPin
	 *            The old PIN code
	 * @param newPin
	 *            The new PIN code
	 * @param stat
	 *            The status of the PIN code
	 * @return Returns 0 on success, else an error code
	 */
	public int changePin(String oldPin, String newPin,
			byte[] stat) {
		byte[] oldPinBytes = VDS_Utils.toPrefixedBytesRaw(oldPin);
		byte[] newPinBytes = VDS_Utils.toPrefixedBytesRaw(newPin);
		return changePinBytes(oldPinBytes, newPinBytes, stat);
	}

	/**
	 * Changes the PIN code as array of bytes
	 * 
	 * @param oldPin
	 *            The old PIN code
	 * @param newPin
	 *            The new PIN code
	 * @param stat
	 *            The status of the PIN code
	 * @return Returns 0 on success, else an error code
	 */
	public int changePinBytes(byte[] oldPin, byte[] newPin,
			byte[] stat) {
		// pinBlock changes only on success, so a failed change keeps the old PIN.
		int ret = api.initializeFromVectors(config, resultBlock, oldPin, newPin, stat);
		if(ret == 0) {
			setPinBlock(newPin);
		}
		return ret;
	}

	/**
	 * Checks the PIN code and returns an application error
	 * 
	 * @param stat
	 *            The status of the PIN code
	 * @return Returns the application error with the error code and the PIN
	 *         check counter
	 */
	public VDS_ApplicationError checkPin(byte[] stat) {
		int ret = 0;
		int pinCheckCounter = -1;
		VDS_ApplicationError applicationError;

		// A block below the minimum length returns -32 without calling the API. On failure,
		// resultBlock[1] picks the counter: 1 uses byte 54, 2 also sets -105, 3 adds bytes 54 and
		// 55, and any other value leaves -1.
		if(pinBlock[0] < (config[24] & 255))
			applicationError = new VDS_ApplicationError(-32);
		else {
			if(!api.verifyPassword(config, this.resultBlock, pinBlock, stat)) {
				ret = -101;
				switch(this.resultBlock[1]) {
					case 1:
						pinCheckCounter = this.resultBlock[54];
						break;
					case 2:
						ret = -105;
						pinCheckCounter = this.resultBlock[54];
						break;
					case 3:
						pinCheckCounter = this.resultBlock[55]
								+ this.resultBlock[54];
						break;
				}
			}
			applicationError = new VDS_ApplicationError(ret, pinCheckCounter);
		}

		return applicationError;
	}

	/**
	 * Sets the PIN code. If the PIN is null or empty and the PIN policy
	 * (configuration byte 23) is 15, the PIN code is built from the
	 * configuration.
	 * 
	 * @param pin
	 *            The new PIN code
	 * @throws VDS_PINException
	 *             Returns an error
	 */
	public void setPin(String pin) throws VDS_PINException {
		// The built PIN joins config bytes 5, 7, 9, 11, 13 and 15 as unpadded lowercase hex. For
		// example, 0x01 followed by 0x2A starts "12a".
		if((pin == null || "".compareTo(pin) == 0)
				&& config[23] == 15) {
			pin = Integer.toHexString(config[5] & 255)
					+ Integer.toHexString(config[7] & 255)
					+ Integer.toHexString(config[9] & 255)
					+ Integer.toHexString(config[11] & 255)
					+ Integer.toHexString(config[13] & 255)
					+ Integer.toHexString(config[15] & 255);
		}
		int len = checkLength(pin);
		// Stored before the length check, so a rejected PIN still replaces this.pin.
		this.pin = pin;
		if(len < 0) throw new VDS_PINException(len);
		this.pinBlock = VDS_Utils.toPrefixedBytesRaw(pin);
	}
	
	 /** 
     * Gets the result block 
     * @return the result block 
     */ 
	public byte[] getResultBlock() { 
		// Returns the internal array, so changes by the caller affect this manager.
		return this.resultBlock; 
	} 
	
	/** 
     * Checks PIN pattern 
     * @param initialPin The initial PIN code
     * @param pin The PIN code to check 
     * @return Returns 0 if the PIN is accepted, -102 if it is empty, equal
     * to the initial PIN or a sequence with a constant step 
     */ 
	public int pinPatternStatus(String initialPin, String pin) { 
		return VDS_PINManager.checkPinPattern(initialPin, pin); 
	} 
	
	 /** 
     * Gets the PIN code 
     * @return the PIN code  
     */ 
	public String getPin() { 
		return this.pin; 
	} 
	
	/** 
     * Sets the result block 
     * @param status the new result block 
     */ 
	public void setResultBlock(byte[] status) { 
		// Copies into the existing 56-byte array. A longer status throws
		// IndexOutOfBoundsException.
		System.arraycopy(status, 0, this.resultBlock, 0, status.length); 
	} 
}
