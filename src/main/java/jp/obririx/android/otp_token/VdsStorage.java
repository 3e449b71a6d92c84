/*
 * Keeps OTP token parameters in an in-memory map and persists the whole map as one serialized
 * object in a private app file, passed through an AES cipher keyed from the device ID whenever one
 * can be created. open() replaces the map from the file, or resets it to defaults when reading
 * fails. The put and read methods only touch a fixed set of names, and commit() writes the map
 * back. Changes made through put calls last across restarts only once commit() runs.
 */
package jp.obririx.android.otp_token;

import android.content.Context;

import com.cyvevex.digipass.managers.IVDS_Storage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.obririx.android.tech.utils.DeviceUtils;
import jp.obririx.android.tech.utils.LogUtils;

/**
 * Implements IVDS_Storage interface.
 * This class provides the persistent storage to generate OTP.
 */
public class VdsStorage implements IVDS_Storage
{
	static final String TAG = "KonamiOTPVDSStorage";
	static final String FILE_NAME = "konami_otp.dat";
	
	/**
	 * Holds String values under ID, cs_shift and xfad, and byte arrays under dv and sv; the
	 * accessors below enforce these names.
	 */
	HashMap<String,Object> values = new HashMap<String,Object>();
	/**
	 * Stays null with the no-argument constructor, but open, commit and createCipher all use it,
	 * so those need the Context constructor.
	 */
	Context mContext = null;

	public VdsStorage() {
	}

	public VdsStorage(Context context)
	{
		this();
		mContext = context;
	}

	// read data from storage
	@Override
	public void open()
	{
		LogUtils.log(TAG, "Read from storage.");
		ObjectInputStream in = null;
		// The key is derived the same way as in commit, so the file only reads back on the device
		// ID it was written with.
		Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
		InputStream in_stream = null;
		
		try {
			in_stream = mContext.openFileInput(FILE_NAME);
			if (cipher == null)
				in = new ObjectInputStream(in_stream);
			else {
				in = new ObjectInputStream(new CipherInputStream(in_stream, cipher));
			}

			values= (HashMap<String,Object>)in.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file, as before the first commit, ends up here and starts from the
			// defaults instead of failing.
			resetValues();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			resetValues();
		} catch (IOException e) {
			e.printStackTrace();
			resetValues();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			resetValues();
		} 
		finally {
			try {
				if (in != null) in.close();
				if (in_stream != null) in_stream.close();

			} catch (IOException e) {
				e.printStackTrace();
				
			}
		}
	}

	// write data to storage
	@Override
	public void commit()
	{
		LogUtils.log(TAG, "Write to storage.");

		OutputStream fos = null;
		ObjectOutputStream out = null;
		Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
		
		try {
			// Each commit rewrites the whole file rather than appending to it.
			fos = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			
			if (cipher == null)
				out = new ObjectOutputStream(fos);			// write to the normal stream
			else {
				out = new ObjectOutputStream(new CipherOutputStream(fos, cipher));	// write to the cipher stream
			}

			out.writeObject(values);

		} catch (FileNotFoundException e) {
			// Failures are only printed, so the in-memory map stays current while the file may be
			// missing or partial.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing out also closes the cipher stream, which writes the final padded block;
				// without it the file could not be decrypted.
				if (out != null) out.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Defaults used after a failed read: an empty ID and cs_shift, and a fresh 56-byte dv array.
	 */
	private void resetValues() {
		values = new HashMap<String, Object>();
		byte[] bytes = new byte[56];
		values.put("dv", bytes);		// dv
		values.put("cs_shift", "");
		values.put("ID", "");

	}
	
	// write a String parameter to DB
	@Override
	public void putString(String name, String value)
	{
		// Names outside this set are silently dropped.
		if ("ID".equals(name) || 
				"cs_shift".equals(name) || 
				"xfad".equals(name)) {
			values.put(name, value);
		}
	}
	
	// write a byte array parameter to DB
	@Override
	public void putBytes(String name, byte[] value)
	{
		if ("dv".equals(name) || 
				"sv".equals(name)){
			values.put(name, value);
		}
	}
	
	// read a String parameter
	@Override
	public String readString(String name)
	{
		// Unknown or missing names give "" rather than null.
		String value = "";
		if ("ID".equals(name) || 
				"xfad".equals(name) || 
				"cs_shift".equals(name)) {
			value = (String)values.get(name);
			if (value == null) value = "";
		}
		
		return value;
	}
	
	// read a byte array parameter
	@Override
	public byte[] getBytes(String name)
	{
		// Names other than dv and sv give an empty array.
		byte[] value = new byte[0];
		if ("dv".equals(name) || 
				"sv".equals(name)){
			// null until activation stores it, as VDS_ApplicationManager expects for sv
			value = (byte[])values.get(name);
		}
		
		return value;
	}
	
	@Override
	public void clear()
	{
		// do nothing.
	}
	
	// create cipher for encrypting/decrypting DB
	private Cipher createCipher(int operation)
	{
		Cipher cipher = null;
		
		try {
			// Plain "AES" leaves mode and padding to the provider's default, the same in both
			// directions.
			cipher = Cipher.getInstance("AES");
			String deviceID = DeviceUtils.getDeviceId(mContext);
			if (deviceID == null) {
				deviceID = "1234567812345678";
			}
			// The key is the ID's bytes in the platform charset; AES accepts 16, 24 or 32 bytes,
			// so the 16-character fallback gives a 128-bit key.
			SecretKeySpec secretKey = new SecretKeySpec(deviceID.getBytes(), "AES");
			try {
				cipher.init(operation, secretKey);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		
		// Null only when getInstance fails; callers then read and write the map without
		// encryption.
		return cipher;
	}
}
