/*
 * Decodes a FAD hex string held in a Hashtable of named fields and writes every result back into
 * that same table. decodeFad is the entry point. validateInput picks the atype from the xfad
 * length and defaults alea and chs. A key is digested from alea plus chs, and parseFad slices xfad
 * into sv, sns and activation codes. decryptFields runs only when alea or chs is non-empty, and
 * verifySv checks the sv atype byte last. convertErc separately turns a decimal erc_dec2 into
 * erc_hex.
 */
package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.managers.excxeption.VDS_FADException;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Hashtable;

public class VDS_FADManager {
	/**
	 * Emits one nibble per step from the low end, using only the first 16 table characters; the
	 * unsigned shift makes a negative input yield all 16 nibbles, and zero yields "0".
	 */
	private static String toHex(long hex) {
		int i = 64;
		String hexConvert = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		char[] buffer = new char[64];
		long x = hex;
		do {
			buffer[--i] = hexConvert.charAt((int) (x & 0xF));
			x >>>= 4;
		} while (x != 0);
		return new String(buffer, i, 64 - i);
	}

	/**
	 * Reads 7 hex byte pairs (14 chars) and appends each parsed value in its string form.
	 */
	private static String decodeDigits(String hex) {
		String sns = "";
		for(int i = 0; i < 7; i++) {
			sns += VDS_Utils.parseHexByte(hex.substring(i * 2, i * 2 + 2));
		}
		return sns;
	}

	private static String scrambleSv(byte[] key, String svString) {
		byte[] sv = VDS_Utils.hexToBytes(svString);
		byte[] svBlock = new byte[16];
		byte[] scrambledSv = new byte[16];
		System.arraycopy(sv, 5, svBlock, 0, 16);
		byte[] firstBlock = new byte[8];
		System.arraycopy(sv, 5, firstBlock, 0, 8);
		// Bytes 5..12 and 13..20 of sv are each 3DES-deciphered as separate 8-byte blocks, then
		// written back over bytes 5..20; all other sv bytes stay as given.
		byte[] block = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_3DES_DECRYPT, key, firstBlock, null);
		System.arraycopy(block, 0, scrambledSv, 0, 8);
		System.arraycopy(sv, 13, block, 0, 8);
		byte[] cipheredBlock = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_3DES_DECRYPT, key, block, null);
		System.arraycopy(cipheredBlock, 0, scrambledSv, 8, 8);
		System.arraycopy(scrambledSv, 0, sv, 5, scrambledSv.length);
		return VDS_Utils.bytesToHex(sv);
	}

	/**
	 * The last character passes through unchanged, and the 64 hex chars before it are deciphered.
	 * Each hex digit of the leading clear part gives the length of the next slice taken from the
	 * deciphered hex. For example, clear part "3A" appends 3 chars and then 10.
	 */
	private String decodeErc(byte[] key, String erc, Integer atype) throws VDS_FADException {
		if((atype.intValue() & 2) == 2) erc = decimalToHex(erc);
		if(erc.length() == 0 || !VDS_Utils.isHexString(erc)) throw new VDS_FADException(-9);
		// Requires at least 65 characters after any decimal conversion.
		byte[] decipherErc = VDS_Utils.hexToBytes(erc.substring(erc.length() - 65, erc.length() - 1));
		byte[] decodedErc = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_3DES_DECRYPT, key, decipherErc, null);
		String realErc = VDS_Utils.bytesToHex(decodedErc);
		String clearErc = erc.substring(0, erc.length() - 65);
		String decodedErc1 = clearErc;
		int charLength = 0;
		for(int i = 0; i < clearErc.length(); i++) {
			charLength = Integer.parseInt(String.valueOf(clearErc.charAt(i)), 16);
			decodedErc1 += realErc.substring(0, charLength);
			// drops the slice just consumed
			realErc = realErc.substring(charLength);
		}
		return decodedErc1 + erc.charAt(erc.length() - 1);
	}

	/**
	 * Only sv_string and acode1 are always rewritten; acode2 and erc_hex depend on those keys
	 * being present.
	 */
	private void decryptFields(byte[] key, Hashtable fadFields) throws VDS_FADException {
		String svString = (String) fadFields.get("sv_string");
		svString = scrambleSv(key, svString);
		fadFields.put("sv_string", svString);
		String ac1 = (String) fadFields.get("acode1");
		ac1 = decryptValue(key, ac1);
		fadFields.put("acode1", ac1);
		if(fadFields.containsKey("acode2")) {
			String ac2 = (String) fadFields.get("acode2");
			ac2 = decryptValue(key, ac2);
			fadFields.put("acode2", ac2);
		}
		if(fadFields.containsKey("xerc")) {
			String xerc = (String) fadFields.get("xerc");
			Integer atype = (Integer) fadFields.get("atype_int");
			String ercHex = decodeErc(key, xerc, atype);
			fadFields.put("erc_hex", ercHex);
		}
	}

	/**
	 * Produces a 16-byte key; with both inputs defaulted to "" it is still computed but unused.
	 */
	private static byte[] deriveKey(String alea, String chs) {
		return VDS_Crypto.digestString(alea + chs, VDS_Crypto.ALGORITHM_4, 16);
	}

	/**
	 * A non-20-char value has its first 16 hex chars read as two 8-digit halves, each zero-padded
	 * to 10 decimal digits. For example, "0000000A00000001" becomes "00000000100000000001". A
	 * 20-char value is returned unchanged.
	 */
	private static String hexToPaddedDecimal(String hex) {
		if((hex != null) && (hex.length() != 20)) {
			String leftPart = String.valueOf(Long.parseLong(hex.substring(0, 8), 16));
			while(leftPart.length() < 10) {
				leftPart = "0" + leftPart;
			}
			String rightPart = String.valueOf(Long.parseLong(hex.substring(8, 16), 16));
			while(rightPart.length() < 10) {
				rightPart = "0" + rightPart;
			}
			hex = leftPart + rightPart;
		}
		return hex;
	}

	/**
	 * parseFad has already turned acodes into 20-digit decimals, so the length-20 branch is the
	 * one taken in decodeFad.
	 */
	private String decryptValue(byte[] key, String value) {
		byte[] toDecipher;
		if(value != null && value.length() == 20) {
			toDecipher = VDS_Utils.toEightHexBytes(value);
		} else {
			toDecipher = VDS_Utils.hexToBytes(value);
		}
		byte[] res = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_3DES_DECRYPT, key, toDecipher, null);
		return hexToPaddedDecimal(VDS_Utils.bytesToHex(res));
	}

	/**
	 * Converts 10-digit decimal blocks from the right, each to 8 hex chars, and the leading
	 * remainder without padding. For example, "10000000015" gives "0000000F" and then "1", so
	 * "10000000F".
	 */
	private String decimalToHex(String erc) {
		String ercHex = "";
		int nbBlocks = erc.length() / 10;
		for(int i = 0; i < nbBlocks; i++) {
			int index = erc.length() - (i + 1) * 10;
			String block = toHex(Long.parseLong(erc.substring(index, index + 10)));
			while(block.length() < 8) {
				block = "0" + block;
			}
			ercHex = block + ercHex;
		}
		int lastBlockSize = erc.length() % 10;
		if(lastBlockSize != 0) {
			String block = toHex(Long.parseLong(erc.substring(0, lastBlockSize)));
			ercHex = block + ercHex;
		}
		return ercHex;
	}

	/**
	 * detectAtype runs first, so an unknown length fails with -20 before the hex check (-19) or
	 * the alea+chs length limit of 512 (-17).
	 */
	private void validateInput(Hashtable fadFields) throws VDS_FADException {
		detectAtype(fadFields);
		if(!fadFields.containsKey("alea")) fadFields.put("alea", "");
		String alea = (String) fadFields.get("alea");
		if(!VDS_Utils.isHexString((String) fadFields.get("xfad"))) throw new VDS_FADException(-19);
		if(!fadFields.containsKey("chs")) fadFields.put("chs", "");
		String chs = (String) fadFields.get("chs");
		if((alea.length() + chs.length()) > 512) throw new VDS_FADException(-17);
	}

	/**
	 * Offsets follow the atype bits: sv is chars 0-111, sns is 112-125, and acodes start at 126,
	 * each 20 chars when bit 2 is set, else 16.
	 */
	private void parseFad(Hashtable fadFields) {
		String fad = (String) fadFields.get("xfad");
		int atype = ((Integer) fadFields.get("atype_int")).intValue();
		String sv = fad.substring(0, 112);
		fadFields.put("sv_string", sv);
		if((atype & 64) == 64) {
			String sns = decodeDigits(fad.substring(112, 126));
			fadFields.put("sns", sns);
		}
		int idx = 126;
		boolean custom = (atype & 2) == 2;
		int acodeLength = 16;
		if(custom) {
			acodeLength = 20;
		}
		String acode = fad.substring(idx, idx + acodeLength);
		acode = hexToPaddedDecimal(acode);
		fadFields.put("acode1", acode);
		idx += acodeLength;
		// Bit 32 adds a second acode. For example, atype 226 gives 126+20+20=166, matching its
		// detected length.
		if((atype & 32) == 32) {
			acode = fad.substring(idx, idx + acodeLength);
			acode = hexToPaddedDecimal(acode);
			fadFields.put("acode2", acode);
		}
	}

	/**
	 * Maps each accepted xfad length to a base atype and then adds 64. For example, 146 becomes
	 * 210, and 142 becomes 208; none exceed 255, so the mask keeps them.
	 */
	private static void detectAtype(Hashtable fadFields) throws VDS_FADException {
		String fad = (String) fadFields.get("xfad");
		int size = fad.length();
		String atypeString;
		int atype;
		if(size == 146) {
			atypeString = "CUSTOM BASIC DEC_2";
			atype = 146;
		} else if(size == 166) {
			atypeString = "CUSTOM HIGH DEC_2";
			atype = 162;
		} else if(size == 142) {
			atypeString = "CUSTOM BASIC HEX";
			atype = 144;
		} else if(size == 158) {
			atypeString = "CUSTOM HIGH HEX";
			atype = 160;
		} else {
			throw new VDS_FADException(-20);
		}
		atype += 64;
		atype = atype & 255;
		fadFields.put("atype_string", atypeString);
		fadFields.put("atype_int", Integer.valueOf(atype));
	}

	private static void verifySv(Hashtable fadFields) throws VDS_FADException {
		String sv = (String) fadFields.get("sv_string");
		int atype = ((Integer) fadFields.get("atype_int")).intValue();
		// Hex chars 44-45 are sv byte 22. scrambleSv rewrites only bytes 5..20, so this byte is
		// read as it arrived.
		int svAtype = VDS_Utils.parseHexByte(sv
				.substring(44, 46)) & 255;
		// Bit groups are compared in a fixed order so that the first mismatch picks the error
		// code, and -90 covers any other differing bit.
		if((svAtype & 64) != (atype & 64)) throw new VDS_FADException(-91);
		else if((svAtype & ~127) != (atype & ~127)) throw new VDS_FADException(-92);
		else if((svAtype & 16) != (atype & 16)) throw new VDS_FADException(-93);
		else if((svAtype & 32) != (atype & 32)) throw new VDS_FADException(-94);
		else if((svAtype & 2) != (atype & 2)) throw new VDS_FADException(-95);
		else if(svAtype != atype) throw new VDS_FADException(-90);
		// The sv bytes are stored only after both the atype match and the activation-code check
		// pass.
		int result = VDS_Utils.validateActivationCode(sv);
		if(result < 0) throw new VDS_FADException(result);
		fadFields.put("sv", VDS_Utils.hexToBytes(sv));
	}

	/**
	 * Decodes a FAD
	 * 
	 * @param fadFields
	 *            Fields of the FAD
	 * @throws VDS_FADException
	 *             Returns an error
	 */
	public void decodeFad(Hashtable fadFields) throws VDS_FADException {
		// validateInput must run first because it defaults alea and chs, which are read next, and
		// it sets atype_int, which parseFad needs.
		validateInput(fadFields);
		String alea = (String) fadFields.get("alea");
		String chs = (String) fadFields.get("chs");
		byte[] key = deriveKey(alea, chs);
		parseFad(fadFields);
		if(chs != null && "".compareTo(chs) != 0 || alea != null && "".compareTo(alea) != 0) // fields are ciphered only when alea or chs is given
			decryptFields(key, fadFields);
		verifySv(fadFields);
	}

	/**
	 * Converts an ERC-DEC2 in a ERC-HEX
	 * 
	 * @param fadFields
	 *            Fields of the FAD
	 * @throws VDS_FADException
	 *             Returns an error
	 */
	public void convertErc(Hashtable fadFields) throws VDS_FADException {
		String ercDec2 = (String) fadFields.get("erc_dec2");
		// A null or empty erc_dec2 leaves the table untouched, and non-numeric input fails with
		// -9.
		if(ercDec2 != null && ercDec2.length() != 0) {
			if(!VDS_Utils.isNumeric(ercDec2)) throw new VDS_FADException(-9);
			String ercHex = decimalToHex(ercDec2);
			fadFields.put("erc_hex", ercHex);
		}
	}
}
