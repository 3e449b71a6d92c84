/*
 * Stand-in for the SWT gate server, which can't be had here: a small working replacement written
 * from the app's callers, not the real server. It listens on 127.0.0.1 and answers the four
 * operations that the app posts to ServiceConfig.SWT_BASE_URL + operation name, with bodies of the
 * form "?key=value&key=value". Accounts and token records come from swtgate.txt beside it; what
 * changes (tokens issued, nonces, expirations) is kept in memory only.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=swtgate.SwtGateServer -Dexec.arguments=8080
 */
package swtgate;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.managers.IVDS_Storage;
import com.cyvevex.digipass.managers.VDS_ApplicationError;
import com.cyvevex.digipass.managers.VDS_ApplicationManager;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwtGateServer {

	public static final String DEFAULT_DATA_FILE = "stubs/swtgate/swtgate.txt";
	static final String INITIAL_ITEM = "otp_subscription_initial";
	static final String RENEW_ITEM = "otp_subscription_renew";
	static final long DAY_MS = 24L * 60 * 60 * 1000;
	/** Time-based token, 30-second steps (HMAC mode, time shift 9, folded): APP1's codeword. */
	public static final int CODEWORD = 0x04008809;

	public static class Token {
		public String serial;
		public byte[] staticKey;
		public byte[] activationKey;
		/** PIN check of the token: 15, the PIN comes from the token (the app has no PIN screen). */
		public int pinPolicy = 15;
	}

	static class Account {
		String id;
		String password;
		long expiration;
		String flags;
		boolean purchased;
		long nonce = -1;
		// the token issued to this account, and what it was issued with
		Token token;
		String alea;
		String chs;
		String xfad;
		String xerc;
		boolean confirmed;
		VDS_ApplicationManager check;

		/** The item the account is to buy: the initial one, or the renewal once it has bought. */
		String item() {
			return purchased ? RENEW_ITEM : INITIAL_ITEM;
		}
	}

	final Map<String, Account> accounts = new HashMap<String, Account>();
	final List<Token> freeTokens = new ArrayList<Token>();
	final Set<String> orders = new HashSet<String>();
	final SecureRandom random = new SecureRandom();
	HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		SwtGateServer gate = start(port, args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
		System.out.println("[SWT gate] listening on http://127.0.0.1:" + gate.getPort() + "/swt/");
	}

	/** Starts on 127.0.0.1; port 0 takes a free port. */
	public static SwtGateServer start(int port, String dataFile) throws IOException {
		SwtGateServer gate = new SwtGateServer();
		gate.load(dataFile);
		gate.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		gate.server.createContext("/swt/", exchange -> gate.handle(exchange));
		gate.server.start();
		return gate;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + "/swt/";
	}

	/** The activation password last "mailed" to the account, as a reader of its mail would have it. */
	public synchronized String mailedPassword(String id) {
		return accounts.get(id).chs;
	}

	public void stop() {
		server.stop(0);
	}

	void load(String dataFile) throws IOException {
		long now = System.currentTimeMillis();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("account")) {
				Account a = new Account();
				a.id = f[1];
				a.password = f[2];
				a.expiration = now + Long.parseLong(f[3]) * DAY_MS;
				a.flags = f[4];
				accounts.put(a.id, a);
			} else if (f[0].equals("token")) {
				Token t = new Token();
				t.serial = f[1];
				t.staticKey = VDS_Utils.hexToBytes(f[2]);
				t.activationKey = VDS_Utils.hexToBytes(f[3]);
				freeTokens.add(t);
			}
		}
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String op = path.substring(path.lastIndexOf('/') + 1);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		Map<String, String> answer;
		synchronized (this) {
			answer = answer(op, params);
		}
		StringBuilder sb = new StringBuilder("?");
		for (Map.Entry<String, String> e : answer.entrySet()) {
			if (sb.length() > 1) sb.append('&');
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		byte[] out = sb.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	Map<String, String> answer(String op, Map<String, String> p) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		String code;
		Account a = accounts.get(value(p, "id_string"));
		if (op.equals("ACTIVATE_SWT") || op.equals("VALIDATE_SWT")) {
			code = checkAccount(p);
			if (code == null && a.expiration < System.currentTimeMillis()) {
				code = "OTP80000";
				r.put("id_item", a.item());
			}
			if (code == null && op.equals("ACTIVATE_SWT")) {
				if (value(p, "alea").length() == 0) {
					code = "OTP30110";
				} else {
					issueToken(a, value(p, "alea"));
					code = "OTP00000";
					r.put("xfad", a.xfad);
					r.put("xerc", a.xerc);
				}
			} else if (code == null) {
				code = "OTP00000";
				r.put("expiration_time", Long.toString(a.expiration));
				r.put("id_item", a.item());
			}
		} else if (op.equals("SET_NONCE")) {
			if (a == null) {
				code = "OTP40100";
			} else {
				a.nonce = random.nextLong() & Long.MAX_VALUE;
				code = "OTP00000";
				r.put("nonce", Long.toHexString(a.nonce));
			}
		} else if (op.equals("REGISTER_SWT_VALIDATE")) {
			String receipt = value(p, "receipt");
			String order = field(receipt, "orderId");
			if (a == null) {
				code = "OTP40100";
			} else if (order == null || a.nonce < 0 || !Long.toString(a.nonce).equals(field(receipt, "developerPayload"))
					|| !a.item().equals(field(receipt, "productId"))) {
				code = "OTP80100";
			} else if (!orders.add(order)) {
				code = "OTP80200";
			} else {
				a.nonce = -1;
				a.purchased = true;
				a.expiration = Math.max(a.expiration, System.currentTimeMillis()) + 365 * DAY_MS;
				code = "OTP00000";
				r.put("expiration_time", Long.toString(a.expiration));
			}
		} else {
			code = "OTP30110";
		}
		Map<String, String> response = new LinkedHashMap<String, String>();
		response.put("response_code", code);
		response.putAll(r);
		return response;
	}

	static String value(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Null when id, password, account flags and OTP pass. The OTP is checked against the token
	 * issued to the account; before any OTP of that token was accepted, an empty one passes (the
	 * token may not be activated yet), and an account with no token is checked on id and password.
	 */
	String checkAccount(Map<String, String> p) {
		String id = value(p, "id_string");
		String password = value(p, "id_password");
		if (id.length() == 0) return "OTP30020";
		if (password.length() == 0) return "OTP30021";
		Account a = accounts.get(id);
		if (a == null || !a.password.equals(password)) return "OTP40100";
		if (a.flags.equals("tos+birthday")) return "OTP40400";
		if (a.flags.equals("birthday")) return "OTP40401";
		if (a.flags.equals("tos")) return "OTP40402";
		String otp = value(p, "otp_password");
		if (a.token != null && (a.confirmed || otp.length() > 0)) {
			if (!otpMatches(a, otp)) return "OTP40100";
			a.confirmed = true;
		}
		return null;
	}

	/** The account's token, activated here with the project's library, gives otp in this 30-second step or the one beside it. */
	boolean otpMatches(Account a, String otp) {
		if (a.check == null) {
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("xfad", a.xfad);
			data.put("xerc", a.xerc);
			data.put("alea", a.alea);
			data.put("chs", a.chs);
			data.put("PIN", "");
			VDS_ApplicationManager manager = new VDS_ApplicationManager(new MemoryStorage());
			if (manager.updateData(data).getErrorCode() != 0) return false;
			a.check = manager;
		}
		for (long step : new long[] { 0, 30, -30 }) {
			VDS_ApplicationError e = a.check.generateOtp("", step);
			if (e.getErrorCode() == 0 && e.getOutput().getMessage().equals(otp)) return true;
		}
		return false;
	}

	/** Issues the account's token (the next free record, or the one it has) with a new activation password, and "mails" it. */
	void issueToken(Account a, String alea) {
		if (a.token == null) {
			a.token = freeTokens.remove(0);
		}
		byte[] pw = new byte[8];
		random.nextBytes(pw);
		a.alea = alea;
		a.chs = VDS_Utils.bytesToHex(pw);
		a.confirmed = false;
		a.check = null;
		byte[] faKey = VDS_Crypto.digestString(alea + a.chs, VDS_Crypto.ALGORITHM_4, 16);
		a.xfad = buildXfad(a.token, faKey);
		a.xerc = buildXerc(faKey);
		System.out.println("[SWT gate] mail to " + a.id + ": activation password " + a.chs);
	}

	public static byte[] staticVector(Token t) {
		byte[] sv = new byte[56];
		sv[0] = 0x38;
		sv[1] = 1;
		System.arraycopy(t.serial.getBytes(StandardCharsets.US_ASCII), 0, sv, 2, 3);
		System.arraycopy(t.staticKey, 0, sv, 5, 16);
		sv[21] = 0x1B;
		sv[22] = (byte) 0xD0; // CUSTOM BASIC HEX with the serial: the atype of a 142-character XFAD
		sv[23] = (byte) t.pinPolicy;
		sv[24] = 4;
		sv[26] = 3;
		sv[30] = 1;
		sv[31] = (byte) (CODEWORD >> 24);
		sv[32] = (byte) (CODEWORD >> 16);
		sv[33] = (byte) (CODEWORD >> 8);
		sv[34] = (byte) CODEWORD;
		sv[36] = 8; // eight digits
		sv[38] = 1;
		sv[45] = 8;
		sv[48] = 1;
		sv[50] = 3;
		return sv;
	}

	/** sv (master key ciphered), the serial's seven digits, then the activation code ciphered; the key is SHA-1(alea + password). */
	public static String buildXfad(Token t, byte[] faKey) {
		byte[] sv = staticVector(t);
		for (int i = 5; i < 21; i += 8) {
			byte[] block = new byte[8];
			System.arraycopy(sv, i, block, 0, 8);
			System.arraycopy(VDS_Crypto.encryptData(VDS_Crypto.MECHANISM_3DES_CBC, faKey, null, block), 0, sv, i, 8);
		}
		byte[] serial = t.serial.getBytes(StandardCharsets.US_ASCII);
		byte[] sns = new byte[7];
		for (int i = 0; i < 7; i++) {
			sns[i] = (byte) (serial[3 + i] - '0');
		}
		byte[] serialBlock = { serial[0], serial[1], serial[2], (byte) (serial[3] + serial[4]),
				(byte) (serial[5] + serial[6]), (byte) (serial[7] + serial[8]), serial[8], serial[9] };
		byte[] code = VDS_Crypto.encryptData(VDS_Crypto.MECHANISM_3DES_CBC, t.staticKey, serialBlock, t.activationKey);
		byte[] acode = VDS_Crypto.encryptData(VDS_Crypto.MECHANISM_3DES_CBC, faKey, null, code);
		return VDS_Utils.bytesToHex(sv) + VDS_Utils.bytesToHex(sns) + VDS_Utils.bytesToHex(acode);
	}

	/** Error correction code: one counter part of 8 hex digits (zero), ciphered, with its check character. */
	String buildXerc(byte[] faKey) {
		byte[] plain = new byte[32];
		random.nextBytes(plain);
		System.arraycopy(new byte[4], 0, plain, 0, 4);
		String format = "8" + "00000000";
		DP4Java api = new DP4Java();
		char check = '0';
		while (!api.isValidCheckDigit(format + check)) {
			check = check == '9' ? 'A' : (char) (check + 1);
		}
		return "8" + VDS_Utils.bytesToHex(VDS_Crypto.encryptData(VDS_Crypto.MECHANISM_3DES_CBC, faKey, null, plain)) + check;
	}

	/** Token data in memory: null for what was never stored, a new dv on open. */
	public static class MemoryStorage implements IVDS_Storage {
		final Map<String, Object> values = new HashMap<String, Object>();

		public void open() {
			if (!values.containsKey("dv")) values.put("dv", new byte[56]);
		}

		public void commit() {
		}

		public String readString(String key) {
			return (String) values.get(key);
		}

		public void putString(String key, String value) {
			values.put(key, value);
		}

		public byte[] getBytes(String key) {
			return (byte[]) values.get(key);
		}

		public void putBytes(String key, byte[] value) {
			values.put(key, value);
		}

		public void clear() {
			values.clear();
		}
	}
}
