package com.cyvevex.digipass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvevex.digipass.managers.VDS_ApplicationError;
import com.cyvevex.digipass.managers.VDS_ApplicationManager;
import com.cyvevex.digipass.managers.VDS_FADManager;
import com.cyvevex.digipass.managers.VDS_PINManager;
import com.cyvevex.digipass.managers.excxeption.VDS_FADException;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;
import com.cyvevex.digipass.util.VDS_UtilsPublic;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import swtgate.SwtGateServer;

/**
 * The library's jobs on tokens built by the SWT gate stand-in's own code.
 */
public class LibraryTest {

	static final String ALEA = "0a1b2c3d4e";
	static final String PASSWORD = "00112233AABBCCDD";

	static SwtGateServer.Token token(int pinPolicy) {
		SwtGateServer.Token t = new SwtGateServer.Token();
		t.serial = "KJP1234567";
		t.staticKey = VDS_Utils.hexToBytes("CC0611E72EC3EFE6E654903E67EC4F83");
		t.activationKey = VDS_Utils.hexToBytes("0726CBBC294C13FB");
		t.pinPolicy = pinPolicy;
		return t;
	}

	static Hashtable<String, String> activationData(SwtGateServer.Token t, String password, String pin) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("xfad", SwtGateServer.buildXfad(t, VDS_Crypto.digestString(ALEA + PASSWORD, VDS_Crypto.ALGORITHM_4, 16)));
		data.put("alea", ALEA);
		data.put("chs", password);
		data.put("PIN", pin);
		return data;
	}

	@Test
	public void pinRulesOfATokenWithAPin() throws Exception {
		SwtGateServer.MemoryStorage storage = new SwtGateServer.MemoryStorage();
		VDS_ApplicationManager manager = new VDS_ApplicationManager(storage);
		// too short for the token's minimum of 4
		assertEquals(-114, manager.updateData(activationData(token(2), PASSWORD, "12")).getErrorCode());
		assertFalse(manager.isActivated());
		// a wrong activation password leaves the token new (this one passed while the key's parity
		// was compared as UTF-8 text)
		assertTrue(manager.updateData(activationData(token(2), "0000000000000004", "2468")).getErrorCode() < 0);
		assertTrue(manager.isNew());
		assertEquals(0, manager.updateData(activationData(token(2), PASSWORD, "2468")).getErrorCode());

		assertEquals(0, manager.authenticate("2468").getErrorCode());
		String otp = manager.generateOtp("2468", 0).getOutput().getMessage();
		VDS_ApplicationError signature = manager.computeSignature("2468", null, 0);
		assertEquals(0, signature.getErrorCode());
		assertEquals(8, signature.getOutput().getMessage().length());

		// a new PIN keeps the token's key: the same OTP
		assertEquals(0, manager.changePin("2468", "1593").getErrorCode());
		assertEquals(otp, manager.generateOtp("1593", 0).getOutput().getMessage());

		// wrong PINs count down, then block; the right one unlocks
		VDS_ApplicationError wrong = manager.authenticate("2468");
		assertEquals(-101, wrong.getErrorCode());
		assertEquals(2, wrong.getSubCode());
		assertEquals(1, manager.generateOtp("0000", 0).getSubCode());
		assertEquals(0, manager.authenticate("0000").getSubCode());
		assertFalse(manager.isBlocked());
		manager.authenticate("0000");
		assertTrue(manager.isBlocked());
		assertEquals(0, manager.unlock("1593").getErrorCode());
		assertTrue(manager.isActivated());
		// what was saved lets a new manager go on
		assertEquals(otp, new VDS_ApplicationManager(storage).generateOtp("1593", 0).getOutput().getMessage());

		// with a wait-time counter (sv byte 27) wrong PINs still count down to the block
		storage = new SwtGateServer.MemoryStorage();
		new VDS_ApplicationManager(storage).updateData(activationData(token(2), PASSWORD, "2468"));
		storage.getBytes("sv")[27] = 2;
		storage.getBytes("dv")[55] = 2;
		manager = new VDS_ApplicationManager(storage);
		for (int left = 4; left >= 0; left--) {
			assertEquals(left, manager.authenticate("0000").getSubCode());
		}
		manager.authenticate("0000");
		assertTrue(manager.isBlocked());

		assertEquals(-102, VDS_PINManager.checkPinPattern(null, "1357"));
		assertEquals(-102, VDS_PINManager.checkPinPattern("1593", "1593"));
		assertEquals(-102, VDS_PINManager.checkPinPattern(null, ""));
		assertEquals(0, VDS_PINManager.checkPinPattern(null, "1524"));
	}

	@Test
	public void deviceInfoOfTheAppsToken() {
		VDS_ApplicationManager manager = new VDS_ApplicationManager(new SwtGateServer.MemoryStorage());
		assertEquals(0, manager.updateData(activationData(token(15), PASSWORD, "")).getErrorCode());
		Hashtable info = manager.getDeviceInfo().getOutput().getResults();
		assertEquals("KJP1234567", info.get("serial"));
		assertEquals("KJP1234567", manager.getSerial());
		assertEquals(Long.toHexString(SwtGateServer.CODEWORD), info.get("codeword1"));
		assertTrue(info.containsKey("device_time"));
	}

	static void assertFadError(int code, Hashtable<String, String> data) {
		try {
			new VDS_FADManager().decodeFad(data);
			fail();
		} catch (VDS_FADException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void decodesTheFadOrSaysWhy() throws Exception {
		Hashtable<String, String> data = activationData(token(15), PASSWORD, "");
		String xfad = data.get("xfad");
		new VDS_FADManager().decodeFad(data);
		assertArrayEquals(SwtGateServer.staticVector(token(15)), (byte[]) ((Hashtable) data).get("sv"));
		assertEquals("1234567", data.get("sns"));

		data.put("xfad", xfad.substring(1));
		assertFadError(-20, data);
		data.put("xfad", "G" + xfad.substring(1));
		assertFadError(-19, data);
		data.put("xfad", xfad.substring(0, 44) + "90" + xfad.substring(46));
		assertFadError(-91, data);

		Hashtable<String, String> erc = new Hashtable<String, String>();
		erc.put("erc_dec2", "12345678901");
		new VDS_FADManager().convertErc(erc);
		assertEquals("1" + Long.toHexString(2345678901L).toUpperCase(), erc.get("erc_hex"));
		erc.put("erc_dec2", "12a");
		try {
			new VDS_FADManager().convertErc(erc);
			fail();
		} catch (VDS_FADException e) {
			assertEquals(-9, e.getErrorCode());
		}
	}

	@Test
	public void dp4javaFacadeForwardsToTheApi() throws Exception {
		SwtGateServer.MemoryStorage storage = new SwtGateServer.MemoryStorage();
		VDS_ApplicationManager manager = new VDS_ApplicationManager(storage);
		manager.updateData(activationData(token(15), PASSWORD, ""));
		String otp = manager.generateOtp("", 0).getOutput().getMessage();
		byte[] sv = storage.getBytes("sv");
		byte[] dv = storage.getBytes("dv");

		com.cyvevex.dp4java.DP4Java dp4 = new com.cyvevex.dp4java.DP4Java();
		assertTrue(dp4.equals(dp4));
		assertTrue(new java.util.HashSet<Object>(java.util.Collections.singleton(dp4)).contains(dp4));
		byte[] pin = VDS_Utils.toPrefixedBytesRaw(new VDS_PINManager(new com.cyvevex.digipass.api.DP4Java(), "", sv, dv).getPin());
		byte[] key = new byte[16];
		assertTrue(dp4.d(sv, dv, pin, key));
		assertEquals(otp, dp4.a(sv, dv, null, key, 0L));
		assertEquals("KJP1234567", dp4.a(sv, dv));
		assertFalse(dp4.a(sv));
		assertEquals(new com.cyvevex.digipass.api.DP4Java().errorMessage(-1), dp4.a(-1));

		// a timed call that fails returns null and keeps its code for a()
		assertNull(dp4.a(null, dv, null, key, 0L));
		assertEquals(-34, dp4.a());
		assertEquals(otp, dp4.a(sv, dv, null, key, 0L));
		assertEquals(-34, dp4.a());
	}

	@Test
	public void ciphersAndDigestsMatchTheJdk() throws Exception {
		byte[] data = VDS_Utils.hexToBytes("00112233445566778899AABBCCDDEEFF0123456789ABCDEF0011223344556677");
		byte[] iv8 = VDS_Utils.hexToBytes("0102030405060708");
		byte[] iv16 = VDS_Utils.hexToBytes("0102030405060708090A0B0C0D0E0F10");
		byte[] k8 = VDS_Utils.hexToBytes("133457799BBCDFF1");
		byte[] k24 = VDS_Utils.hexToBytes("133457799BBCDFF10123456789ABCDEFFEDCBA9876543210");
		byte[] k16 = VDS_Utils.hexToBytes("2B7E151628AED2A6ABF7158809CF4F3C");
		Object[][] cases = {
			{ VDS_Crypto.MECHANISM_DES_ECB, k8, null, "DES/ECB/NoPadding", "DES" },
			{ VDS_Crypto.MECHANISM_DES_CBC, k8, iv8, "DES/CBC/NoPadding", "DES" },
			{ VDS_Crypto.MECHANISM_3DES_ECB, k24, null, "DESede/ECB/NoPadding", "DESede" },
			{ VDS_Crypto.MECHANISM_3DES_CBC, k24, iv8, "DESede/CBC/NoPadding", "DESede" },
			{ VDS_Crypto.MECHANISM_AES_ECB, k16, null, "AES/ECB/NoPadding", "AES" },
			{ VDS_Crypto.MECHANISM_AES_CBC, k16, iv16, "AES/CBC/NoPadding", "AES" },
		};
		for (Object[] c : cases) {
			byte mechanism = (Byte) c[0];
			byte[] key = (byte[]) c[1];
			byte[] iv = (byte[]) c[2];
			Cipher jdk = Cipher.getInstance((String) c[3]);
			if (iv == null) jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, (String) c[4]));
			else jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, (String) c[4]), new IvParameterSpec(iv));
			byte[] encrypted = VDS_Crypto.encryptData(mechanism, key, iv, data);
			assertArrayEquals((String) c[3], jdk.doFinal(data), encrypted);
			assertArrayEquals((String) c[3], data, VDS_Crypto.decryptData(mechanism, key, iv, encrypted));
		}
		try {
			VDS_Crypto.encryptData(VDS_Crypto.MECHANISM_DES_ECB, k16, null, data);
			fail();
		} catch (IllegalArgumentException e) { }
		try {
			VDS_Crypto.encryptData(VDS_Crypto.MECHANISM_AES_ECB, k16, null, new byte[8]);
			fail();
		} catch (IllegalArgumentException e) { }
		try {
			VDS_Crypto.encryptData((byte) 0x7F, k16, null, data);
			fail();
		} catch (IllegalArgumentException e) { }

		assertArrayEquals(MessageDigest.getInstance("MD5").digest("abc".getBytes()), VDS_Crypto.digestString("abc", VDS_Crypto.ALGORITHM_3, 16));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("abc".getBytes()), VDS_Crypto.digestString("abc", VDS_Crypto.ALGORITHM_4, 20));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes()), VDS_Crypto.digestString("abc", VDS_Crypto.ALGORITHM_5, 32));

		// Luhn: 7992739871 gives 70 with its doubling from the first digit here
		int sum = 0;
		String digits = "7992739871";
		for (int i = 0; i < digits.length(); i++) {
			int d = (digits.charAt(i) - '0') * (i % 2 == 0 ? 2 : 1);
			sum += d > 9 ? d - 9 : d;
		}
		assertEquals(sum % 32, VDS_Crypto.luhnMod32(digits));
		assertEquals((byte) ((0xFF + 0x02 + 0x10) % 0xFF), VDS_Crypto.sumBytesMod255(new byte[] { (byte) 0xFF, 0x02, 0x10 }, 3));
		// a running sum past 127 stays unsigned in the hex overloads
		assertEquals(VDS_Crypto.sumBytesMod255(new byte[] { (byte) 0x80, (byte) 0x80 }, 2), VDS_Crypto.sumBytesMod255("8080", 2));
		assertEquals(1, VDS_Crypto.sumAllBytesMod255("8080"));
	}

	@Test
	public void publicUtilsForwardToWhatTheirNamesSay() {
		byte[] bytes = { 0x01, (byte) 0xAB, 0x7F };
		assertEquals("01AB7F", VDS_UtilsPublic.toHexString(bytes));
		assertArrayEquals(bytes, VDS_UtilsPublic.decodeBytes("01ab7f"));
		assertArrayEquals(new String[] { "a", "", "b" }, VDS_UtilsPublic.splitString("a,,b,", ","));
		assertEquals("1234-5678", VDS_UtilsPublic.formatKey("12345678", "\\d{4}", "-"));
		assertArrayEquals(new byte[] { 0x01, (byte) 0xAB }, VDS_UtilsPublic.extractBytes(bytes, 2));
		assertEquals("abc".hashCode(), VDS_UtilsPublic.computeHash("abc"));
		assertEquals(1234L, VDS_UtilsPublic.parseLong("1234"));
		assertTrue(VDS_UtilsPublic.isValidBytes("ok".getBytes()));
		assertFalse(VDS_UtilsPublic.isValidBytes(bytes));
		assertEquals("a\u007F", VDS_UtilsPublic.bytesToText(new byte[] { 'a', (byte) 0xAB, 0x7F }));
		assertEquals(12345L, VDS_UtilsPublic.toCalendar(12345L).getTimeInMillis());
		assertEquals("2.0.9", VDS_UtilsPublic.getVersionString());
		assertTrue(VDS_UtilsPublic.currentTimeString().startsWith("GMT Time : "));
	}

	@Test
	public void apiVerifiesTheResponsesItGenerates() throws Exception {
		SwtGateServer.MemoryStorage storage = new SwtGateServer.MemoryStorage();
		new VDS_ApplicationManager(storage).updateData(activationData(token(15), PASSWORD, ""));
		byte[] sv = storage.getBytes("sv").clone();
		byte[] dv = storage.getBytes("dv");
		// the date and time codeword that verifyResponse supports, on the same token
		sv[31] = 0x00;
		sv[32] = 0x0F;
		sv[33] = 0x52;
		sv[34] = 0x00;
		com.cyvevex.digipass.api.DP4Java api = new com.cyvevex.digipass.api.DP4Java();
		byte[] key = new byte[16];
		assertTrue(api.verifyPassword(sv, dv, VDS_Utils.toPrefixedBytesRaw(new VDS_PINManager(api, "", sv, dv).getPin()), key));
		byte[] fields = new byte[138];
		assertEquals(-110, api.generateAtTime(sv, dv, null, key, 0).getErrorCode());
		String response = api.generateAtTime(sv, dv, fields, key, 0).getMessage();
		assertEquals(8, response.length());

		byte[] unverified = dv.clone();
		String wrong = (response.charAt(0) == '9' ? "0" : "9") + response.substring(1);
		assertEquals(-209, api.verifyResponse(sv, dv, key, wrong, 0, null).getErrorCode());
		assertEquals(0, api.verifyResponse(sv, dv, key, response, 0, null).getErrorCode());
		// accepted once only
		assertEquals(-211, api.verifyResponse(sv, dv, key, response, 0, null).getErrorCode());
		assertEquals(-212, api.verifyResponse(storage.getBytes("sv"), dv, key, response, 0, null).getErrorCode());
		assertEquals("[ERROR] Password not found in Search Time Window.", api.errorMessage(-209));

		// at a fixed moment (15:30:10 local), a response over a data field verifies with that
		// field, and an hourly one verifies in the afternoon
		Calendar afternoon = Calendar.getInstance();
		afternoon.set(2026, Calendar.JANUARY, 15, 15, 30, 10);
		long ago = System.currentTimeMillis() / 1000 - afternoon.getTimeInMillis() / 1000;
		byte[] field = fields("1234");
		response = api.generateAtTime(sv, dv, field, key, ago).getMessage();
		assertEquals(0, api.verifyResponse(sv, unverified.clone(), key, response, ago, field).getErrorCode());
		sv[33] = (byte) 0xD2;
		response = api.generateAtTime(sv, dv, fields, key, ago).getMessage();
		assertEquals(0, api.verifyResponse(sv, unverified.clone(), key, response, ago, null).getErrorCode());

		// an activation code that is not decimal is an exception for the caller
		try {
			api.activate(sv, "1234567" + "12345678901234567A90", key, dv.clone());
			fail();
		} catch (NumberFormatException e) { }

		// AES over both data-field halves, 16 hex characters out
		sv[31] = 0x00;
		sv[32] = (byte) 0x83;
		sv[33] = 0x00;
		sv[34] = 0x00;
		sv[36] = 0x00;
		sv[39] = 0x01;
		assertEquals(16, api.generate(sv, dv, fields, key).getMessage().length());
		// the second field is chained on the first one's result, not ciphered as if it came first
		String first = "0123456789ABCDEF", second = "FEDCBA9876543210";
		String once = api.generate(sv, dv, fields(first), key).getMessage();
		String chained = String.format("%016X", Long.parseUnsignedLong(once, 16) ^ Long.parseUnsignedLong(second, 16));
		String twice = api.generate(sv, dv, fields(first, second), key).getMessage();
		assertEquals(16, twice.length());
		assertFalse(twice.equals(api.generate(sv, dv, fields(chained), key).getMessage()));
	}

	static byte[] fields(String... values) {
		byte[] fields = new byte[138];
		fields[0] = (byte) values.length;
		int i = 1;
		for (String value : values) {
			fields[i] = (byte) value.length();
			System.arraycopy(value.getBytes(), 0, fields, i + 1, value.length());
			i += value.length() + 1;
		}
		return fields;
	}
}
