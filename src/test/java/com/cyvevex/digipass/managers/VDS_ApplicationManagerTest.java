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
		SwtGateServer.MemoryStorage storage = new SwtGateServer.MemoryStorage();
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
