package com.cyvevex.digipass.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jp.obririx.android.otp_token.OtpUtils;
import jp.obririx.android.tech.utils.HttpUtils;
import swtgate.SwtGateServer;

public class VDS_ApplicationManagerTest {

	static SwtGateServer gate;

	@BeforeClass
	public static void startGate() throws Exception {
		gate = SwtGateServer.start(0, SwtGateServer.DEFAULT_DATA_FILE);
	}

	@AfterClass
	public static void stopGate() {
		gate.stop();
	}

	/** A storage in memory, as IVDS_Storage asks: null for what was never stored. */
	public static class Storage implements IVDS_Storage {
		final Map<String, Object> values = new HashMap<String, Object>();
		public void open() { if (!values.containsKey("dv")) values.put("dv", new byte[56]); }
		public void commit() { }
		public String readString(String key) { return (String) values.get(key); }
		public void putString(String key, String value) { values.put(key, value); }
		public byte[] getBytes(String key) { return (byte[]) values.get(key); }
		public void putBytes(String key, byte[] value) { values.put(key, value); }
		public void clear() { values.clear(); }
	}

	/** Registers at the SWT gate stand-in and returns the activation data, with the mailed password. */
	static Hashtable<String, String> issuedToken(String id, String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id_string", id);
		params.put("id_password", password);
		params.put("otp_password", "");
		params.put("alea", "0123456789");
		HashMap<String, String> r = OtpUtils.parseResponse(HttpUtils.request(gate.baseUrl() + "ACTIVATE_SWT", params));
		assertEquals("OTP00000", r.get("response_code"));
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("xfad", r.get("xfad"));
		data.put("xerc", r.get("xerc"));
		data.put("alea", "0123456789");
		data.put("chs", gate.mailedPassword(id));
		data.put("PIN", "");
		return data;
	}

	@Test
	public void activatesAndGeneratesTimeBasedOtps() {
		Storage storage = new Storage();
		VDS_ApplicationManager manager = new VDS_ApplicationManager(storage);
		assertEquals(0, manager.updateData(issuedToken("alice", "alice-pass")).getErrorCode());
		assertTrue(manager.isActivated());
		assertEquals(10, manager.getSerial().length());

		VDS_ApplicationError now = manager.generateOtp("", 0);
		assertEquals(0, now.getErrorCode());
		String otp = now.getOutput().getMessage();
		assertEquals(8, otp.length());
		assertEquals(otp, manager.generateOtp("", 0).getOutput().getMessage());
		assertNotEquals(otp, manager.generateOtp("", -30).getOutput().getMessage());

		// a new manager over the same storage goes on with the same token
		assertEquals(otp, new VDS_ApplicationManager(storage).generateOtp("", 0).getOutput().getMessage());
	}
}
