package jp.obririx.android.tech.utils;

import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

public class HashUtils {

	/**
	 * SHA-1 of the text as 40 lowercase hex characters.
	 */
	public static String digest(String text) {
		return VDS_Utils.bytesToHexLower(VDS_Crypto.digestString(text, VDS_Crypto.ALGORITHM_4, 20));
	}
}
