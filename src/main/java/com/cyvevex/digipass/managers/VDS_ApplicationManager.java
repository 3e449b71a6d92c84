package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.api.DigipassOutput;
import com.cyvevex.digipass.managers.excxeption.VDS_FADException;
import com.cyvevex.digipass.managers.excxeption.VDS_PINException;
import com.cyvevex.digipass.managers.excxeption.VDS_StorageException;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class managing the high level process (activation, resynchronisation, response generation, PIN change, etc). 
 * This class will need to be instantiated so that the GUI can use its method. 
 * It can be created by passing an implementation of the <code>IVDS_Storage</code> interface for data access. 
 */
public class VDS_ApplicationManager
{

	private byte[] dvData;
	private byte[] svData;
	private DP4Java dp4;
	private VDS_PINManager pinManager;
	private VDS_FADManager fadManager;
	private IVDS_Storage service;

	/**
	 * Constructor for the application 
	 * @param service A class that will manage the application data storage. 
	 */
	public VDS_ApplicationManager(IVDS_Storage service)
	{
		// Storage is opened once, here. sv and dv may load as null before the first activation,
		// and later code checks for that.
		try
		{
			this.service = service;
			dp4 = new DP4Java();
			fadManager = new VDS_FADManager();
			this.service.open();
			svData = this.service.getBytes("sv");
			dvData = this.service.getBytes("dv");
		}
		catch(VDS_StorageException e)
		{
			// The checked storage failure becomes an unchecked exception, so callers get no error
			// code.
			throw new IllegalStateException("Could not initialize application manager: " + e.getMessage());
		}
	}
	
	/**
	 * Gets the error message corresponding to the given code.
	 * @param errorCode A <code>int</code> representing an error code whose description we need.
	 * @return A <code>String</code> containing the message represented by the error code.
	 */
	public String getErrorMessage(int errorCode)
	{
		return dp4.errorMessage(errorCode);
	}
	
	/**
	 * Sets the value of the static binary data (SVdata) retrieved during activation from the DIGIPASS.
	 * @param svData The data.
	 */
	public void setSvData(byte[] svData)
	{
		this.svData = svData;
	}
	
	/**
	 * Checks the static binary data (SVdata) retrieved during activation from the DIGIPASS.
	 * @return The result of the check.
	 */
	public boolean isSvValid()
	{
		return dp4.hasOptionalPinFlag(svData);
	}
	
	/**
	 * Sets the value of the binary <code>digipass.data</code> file.
	 * @param dvData The data.
	 */
	public void setDvData(byte[] dvData)
	{
		this.dvData = dvData;
	}

	/**
	 * Returns <code>true</code> if the DIGIPASS has been activated.
	 * @return <code>true</code> if activated, <code>false</code> otherwise.
	 */
	public boolean isActivated()
	{
		return dvData != null && dvData[1] == 1;
	}

	/**
	 * Returns <code>true</code> if the DIGIPASS is new, i.e. not activated.
	 * @return <code>true</code> if new, <code>false</code> otherwise.
	 */
	public boolean isNew()
	{
		return dvData != null && dvData[1] == 0;
	}
	
	/**
	 * Returns <code>true</code> if the DIGIPASS is blocked
	 * @return <code>true</code> if blocked, <code>false</code> otherwise.
	 */
	public boolean isBlocked()
	{
		return dvData != null && dvData[1] == 5;
	}
	
	/**
	 * Check if any flag is set
	 * @return <code>true</code> if any flag is set, <code>false</code> otherwise.
	 */
	public boolean hasAnyFlagSet()
	{
		if (dvData == null)
			return false;
		
		// This tests bytes 2 to 8 inclusive, the same seven bytes that getSnBytes copies.
		for(int i = 2; i <= 8; i++)
		{
			if(dvData[i] != 0x0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the value of the status byte.
	 * @return The status byte.
	 */
	public int getStatusByte()
	{
		// This assumes svData is loaded; unlike getMode, there is no null guard.
		return svData[24];
	}
	
	/**
	 * Computes the serial number of the DIGIPASS.
	 * @return A <code>String</code> containing the serial number of the DIGIPASS.
	 */
	public String getSerial()
	{
		return dp4.extractSerialNumber(svData, dvData);
	}
	
	/**
	 * Computes the serial number of the DIGIPASS.
	 * @return A byte array containing the serial number of the DIGIPASS.
	 */
	public byte[] getSnBytes()
	{
		// Seven bytes hold the 56-bit, 14-hex-digit serial. dvData must be non-null and at least 9
		// bytes long.
		byte[] sn = new byte[7];
		System.arraycopy(dvData, 2, sn, 0, 7);
		return sn;
	}

	/**
	 * Returns the DP5 mode value.
	 * @return The DP5 mode value.
	 */
	public int getMode()
	{
		return svData == null ? 0 : svData[28];
	}
	
	/**
	 * Copies all entries of one hashtable into another one
	 * @param source The hashtable whose entries are copied
	 * @param destination The hashtable receiving the entries
	 */
	private static void copyEntries(Hashtable source, Hashtable destination)
	{
		// Keys already in the destination are overwritten.
		Enumeration enm = source.keys();
		Object key;
		while(enm.hasMoreElements())
		{
			key = enm.nextElement();
			destination.put(key,source.get(key));
		}
	}

	/**
	 * Creates a <code>Hashtable</code> containing the counter value
	 * @param index 1 for APP1 counter or 2 for APP2 counter
	 * @return Hashtable containing the counter.
	 */
	private Hashtable buildCounterTable(int index)
	{
		Hashtable h = new Hashtable();
		
		String counter = VDS_Utils.readLongField(dvData, index);
		// Any index other than 1 is treated as APP2.
		h.put(index == 1 ? "app1_counter" : "app2_counter", counter);
		
		return h;
	}
	
	/**
	 * Saves the dynamic data, by both saving the data in memory, for easy accessing, and by saving in the {@link IVDS_Storage}.
	 * @param data The dynamic data to save.
	 * @throws VDS_StorageException Arising when there is an error accessing the data.
	 */
	private void saveDvData(byte[] data) throws VDS_StorageException 
	{
		// In memory
		dvData = data;
		
		// In storage
		service.putBytes("dv", this.dvData);
		// dvData in memory is replaced before the write. If putBytes or commit throws, memory and
		// storage differ.
		service.commit();
	}

	/**
	 * Creates a <code>Hashtable</code> containing the device time value.
	 * @return The <code>Hashtable</code> containing the time value.
	 */
	private static Hashtable buildTimeTable()
	{
		Hashtable h = new Hashtable();
		h.put("device_time", VDS_Utils.getTimeInfo());
		return h;
	}

	/**
	* Fills the table with the specified DIGIPASS information. 
	* @return The table filled with the DIGIPASS information.
	*/
	public VDS_ApplicationError getDeviceInfo()
	{
		VDS_ApplicationError error;
		
		// Before the first activation has stored sv there is nothing to describe: no entries.
		if (svData == null)
			return new VDS_ApplicationError(new DigipassOutput(new Hashtable()));
		
		try
		{
			Hashtable result = new Hashtable();
			
			String serial = dp4.extractSerialNumber(svData, dvData);
			result.put("serial", serial);
			result.put("version", DP4Java.VERSION);
	
			boolean app1IsCounter = false;
			boolean app1IsTime = false;
			long codeword1 = VDS_Utils.readCounter(svData, 1);
	
			// The counter and time bits are tested separately. If both are set, both entries are
			// added.
			if((codeword1 & 0x2000L) == 8192L) // Test if APP1 is counter
				app1IsCounter = true;
			if((codeword1 & 0x8000L) == 32768L) // Test if APP1 is time
				app1IsTime = true;
	
			// APP1 counts as active only when byte 38 is exactly 1, but APP2 does so when byte 47
			// is any non-zero value.
			if(svData[38] == 1) // Check if Application 1 is active
			{
				if(app1IsCounter == true) // Counter
				{
					Hashtable table = buildCounterTable(1);
					copyEntries(table, result);
				}
	
				if (app1IsTime == true) // Time
				{
					Hashtable table = buildTimeTable();
					copyEntries(table, result);
				}
				
				// This gives lowercase hex with no leading zeros. For example, 40960 gives "a000";
				// a negative value gets a "-" prefix.
				String codeword = Long.toString(codeword1,16);
				result.put("codeword1", codeword);
	
			}
	
			long codeword2 = VDS_Utils.readCounter(svData, 2);
	
			boolean app2IsCounter = false;
			boolean app2IsTime = false;
	
			if((codeword2 & 0x2000L) == 8192L) // Test if APP2 is counter
				app2IsCounter = true;
			if((codeword2 & 0x8000L) == 32768L) // Test if APP2 is time
				app2IsTime = true;
	
			if(svData[47] != 0) // Check if Application 2 is active
			{
				if(app2IsCounter == true) // Counter
				{
					Hashtable table = buildCounterTable(2);
					copyEntries(table, result);
				}
	
				if(app2IsTime == true) // Time
				{
					Hashtable table =  buildTimeTable();
					copyEntries(table, result);
				}
				String codeword = Long.toString(codeword2,16);
				result.put("codeword2", codeword);
			}
			// Before the save, this persists the dvData that verifyPin updated only in memory.
			error = new VDS_ApplicationError(new DigipassOutput(result));
			
			// Save
			saveDvData(dvData);
		}
		catch (VDS_StorageException e)
		{
			error = new VDS_ApplicationError(e.getErrorCode());
		}
		
		return error;
	}
	
	/**
	 * Verifies the given PIN. Creates the PIN manager and initializes it.
	 * @param pin The PIN to verify.
	 * @return The PIN block.
	 * @throws VDS_PINException Arising when the PIN check fails.
	 * @throws VDS_StorageException Arising when there is an error accessing the data.
	 */
	private byte[] verifyPin(String pin) throws VDS_PINException, VDS_StorageException
	{
		// Create PIN Manager if not done yet
		if (pinManager == null)
			pinManager = new VDS_PINManager(dp4, pin, svData, dvData);
		
		// Reset PIN
		pinManager.setPin(pin);

		// Verify PIN
		byte[] pinBlock = new byte[16];
		// The PIN manager is created on the first call and then reused; later calls only reset its
		// PIN. checkPin fills the 16-byte block.
		VDS_ApplicationError error = pinManager.checkPin(pinBlock);
		
		// The failure state is saved before throwing, so it survives even though the caller only
		// sees the exception. On success, dvData changes in memory only, and the caller must save
		// it.
		if (error.getErrorCode() != 0)
		{
			saveDvData(pinManager.getResultBlock());
			throw new VDS_PINException(error.getErrorCode(), error.getSubCode());
		}

		// update data
		dvData = pinManager.getResultBlock();
		
		return pinBlock;
	}
	

	/**
	* Checks the enterd PIN and gets the table to be displayed in the user interface, 
	* i.e. calls getDeviceInfo().
	* @param pin String containing the PIN code.
	* @return The table to be displayed in the user interface.
	*/
	public VDS_ApplicationError authenticate(String pin)
	{
		VDS_ApplicationError error;
		try
		{
			verifyPin(pin);
			error = getDeviceInfo();
	        
		}	
		catch (VDS_PINException e)
		{
			error = new VDS_ApplicationError(e.getErrorCode(), e.getPinStatus());
		}
		catch (VDS_StorageException e)
		{
			error = new VDS_ApplicationError(e.getErrorCode());
		}
		return error;
	}
	
	
	/**
	 * Unlocks the device.
	 * @param pin String containing the PIN code.
	 * @return The error code.
	 */
	public VDS_ApplicationError unlock(String pin)
	{
		VDS_ApplicationError error;
		
		try
		{
			verifyPin(pin);
			
			// This persists the dvData that verifyPin changed only in memory.
			saveDvData(dvData);
			error = new VDS_ApplicationError(VDS_ApplicationError.NO_ERROR);        
		}	
		catch (VDS_PINException e)
		{
			error = new VDS_ApplicationError(e.getErrorCode(), e.getPinStatus());
		}
		catch (VDS_StorageException e)
		{
			error = new VDS_ApplicationError(e.getErrorCode());
		}
		return error;
	}

	/**
	 * Generates a response for the given PIN and timeStep, without challenge.
	 * @param pin The pin.
	 * @param timeStep The time step to use.
	 * @return The error code/OTP.
	 */
	public VDS_ApplicationError generateOtp(String pin, long timeStep)
	{
		// A null challenge means response mode without a challenge.
		return computeResponse(pin, null, timeStep);
	}
	
	/**
	 * Computes a signature.
	 * @param pin The PIN.
	 * @param challenge The challenge.
	 * @param timeStep The time step.
	 * @return The error code/Signature.
	 */
	public VDS_ApplicationError computeSignature(String pin, byte[] challenge, long timeStep)
	{
		VDS_ApplicationError error;
		
		try
		{
			byte[] pinBlock = verifyPin(pin);
			
			DigipassOutput response = dp4.validateAndGenerateAtTime(svData, dvData, challenge, pinBlock, timeStep);
			
			// Save dvData
			saveDvData(dvData);	
			
			// A non-zero response code keeps only the code; the output is dropped.
			error = new VDS_ApplicationError(response);
		}
		catch (VDS_PINException e)
		{
			error = new VDS_ApplicationError(e.getErrorCode(), e.getPinStatus());
		}
		catch (VDS_StorageException e)
		{
			error = new VDS_ApplicationError(e.getErrorCode());
		}
		
		return error;	
	}
	
	/**
	 * Change the pin value.
	 * @param oldPin The current pin.
	 * @param newPin The new pin.
	 * @return The error code.
	 */
	public VDS_ApplicationError changePin(String oldPin, String newPin)
	{
		byte[] oldPinBytes = VDS_Utils.toPrefixedBytesRaw(oldPin);
		byte[] newPinBytes = VDS_Utils.toPrefixedBytesRaw(newPin);
		VDS_ApplicationError error;
		
		try
		{
			// Verify previous pin value first
			byte[] pinBlock = verifyPin(oldPin);
			
			if (pinManager == null)
				pinManager = new VDS_PINManager(dp4, oldPin, svData, dvData);
			
			// Check PIN pattern if necessary
			int internalStatus = 0;
			
			// Check PIN pattern
			if (svData[25] == 2)
				internalStatus = pinManager.pinPatternStatus(oldPin, newPin);
			
			// Check if pattern not used
			if (internalStatus != 0)
				error = new VDS_ApplicationError(internalStatus);
			else
			{
				// Data is saved only when the status is 0. The status becomes the error code, with
				// no sub-code.
				int pinStatus = pinManager.changePinBytes(oldPinBytes, newPinBytes, pinBlock);
				if (pinStatus == 0)
					saveDvData(pinManager.getResultBlock());
				error = new VDS_ApplicationError(pinStatus);
			}
		}
		catch (VDS_PINException e)
		{
			error = new VDS_ApplicationError(e.getErrorCode(), e.getPinStatus());
		}
		catch (VDS_StorageException e)
		{
			error = new VDS_ApplicationError(e.getErrorCode());
		}

		return error;		
	}
	
	/**
	 * Generates a response for the given PIN, challenge and timeStep.
	 * @param pin The pin.
	 * @param challenge The challenge.
	 * @param timeStep The time step to use.
	 * @return The error code/OTP.
	 */
	public VDS_ApplicationError computeResponse(String pin, byte[] challenge, long timeStep)
	{
		VDS_ApplicationError error;
		
		try
		{
			byte[] pinBlock = verifyPin(pin);
			DigipassOutput response = dp4.generateAtTime(svData, dvData, challenge, pinBlock, timeStep);
			
			// Save dvData
			saveDvData(dvData);	
			
			error = new VDS_ApplicationError(response);
		}
		catch (VDS_PINException e)
		{
			error = new VDS_ApplicationError(e.getErrorCode(), e.getPinStatus());
		}
		catch (VDS_StorageException e)
		{
			error = new VDS_ApplicationError(e.getErrorCode());
		}
		
		return error;		
	}

	/**
	 * Activates the digipass with the given <code>Hashtable</code>. This <code>Hashtable</code> may contain the following fields :
	 * <br> sns : The short serial number
	 * <br> acode1 : The first part of the activation code
	 * <br> acode2 (optional) : The second part of the activation code
	 * <br> xfad (optional) : The compressed FAD
	 * <br> erc_dec2 (optional) : The error correction code
	 * <br> sv : The static binary data
	 * <br> PIN : The new PIN
	 * <br> oldPIN : The previous PIN
	 * @param data The hashtable containing the activation data.
	 * @return The error code.
	 */ 
	public VDS_ApplicationError updateData(Hashtable data)
	{
		VDS_ApplicationError error;
			
		try
		{
			// Prepare the entries needed by update data.
			byte[] dynamicVector = new byte[56];
			
			// -35 means there is no dv data to activate.
			if (dvData == null)
				return new VDS_ApplicationError(-35);					
			
			// dvData must be at least 56 bytes long, or arraycopy throws an unchecked exception
			// that is not caught here.
			System.arraycopy(dvData, 0, dynamicVector, 0, 56); // keeping activation code
			
			// The stored sv comes first. It is null on first activation, and then the sv from the
			// table is used.
			byte[] staticVector = service.getBytes("sv");
			
			// decode friend and demand if needed
			if (data.containsKey("xfad"))
				fadManager.decodeFad(data);
			// This is read after decodeFad, which is handed the same table.
			byte[] sv = (byte[]) data.get("sv");

			// convert error correction code
			if (data.containsKey("erc_dec2"))
			{
				fadManager.convertErc(data);
				if(!dp4.isValidCheckDigit((String)data.get("erc_hex")))
				{
					// This returns before any state is changed.
					return new VDS_ApplicationError(-2009);
				}
				
			}

			// keeping serial number
			String acode = (String) data.get("sns") + (String) data.get("acode1");
			// A missing sns or acode1 is concatenated as the text "null".
			if (data.containsKey("acode2"))
				acode += (String) data.get("acode2");
			dp4.writeSerialNumber(acode, dynamicVector);
			
			if (staticVector == null) // It must use the given data, it is the first activation
				staticVector = sv;

			// Check the static data before activating
			int result = VDS_Utils.validateActivationCode(VDS_Utils.bytesToHex(staticVector));
			if(result < 0) 
			{
				throw new VDS_FADException(result);	
			}
			
			// Reset PIN
			String newPin = (String) data.get("PIN");
			// This replaces any earlier PIN manager; later verifyPin calls reuse this one.
			pinManager = new VDS_PINManager(dp4, newPin, staticVector, dynamicVector);
			byte[] pinBlock = new byte[16];

			// This starts from the sv check result, so a positive result from checkSvData is
			// returned as the error without activating.
			int internalStatus = result;
			
			// check pin pattern if necessary
			if (sv[25] == 2)
				internalStatus = pinManager.pinPatternStatus(null, newPin);			

			if (internalStatus != 0)
				error = new VDS_ApplicationError(internalStatus);
			else
			{
				// Bytes 50 to 53 are saved so they can be restored if activation fails.
				byte[] activationNumbers = new byte[4];
				
				// Keeping current total activation numbers.
				System.arraycopy(dynamicVector, 50, activationNumbers, 0, 4);
				
				internalStatus = pinManager.changePin((String) data.get("oldPIN"), pinManager.getPin(), pinBlock);

				
				if (internalStatus < 0) 
				{
					// Negative PIN codes are shifted by -2000; for example, -5 becomes -2005.
					error = new VDS_ApplicationError(internalStatus - 2000);
				}
				else
				{
         			dynamicVector = pinManager.getResultBlock();
					// Update activation numbers.											
					String ercHex = null;

					if(data.containsKey("erc_hex"))
						ercHex = (String) data.get("erc_hex");
	            
					// The label is null when no error correction code was given.
					result = dp4.activateWithLabel(sv, acode, pinBlock, dynamicVector, ercHex);
					
					if (result < 0)
					{
						// Restoring old activation numbers
						System.arraycopy(activationNumbers, 0, dynamicVector, 50, 4);
					}
	            
					// The manager's block is updated even on failure, with the restored numbers.
					pinManager.setResultBlock(dynamicVector);
					
					// Save data in memory
					System.arraycopy(dynamicVector, 0, dvData, 0, dynamicVector.length);
					
					if (svData == null)
					{
						svData = new byte[56];
						// sv must not be longer than 56 bytes.
						System.arraycopy(sv, 0, svData, 0, sv.length);
					}
					
					// Save data in store
					if (service.getBytes("sv") == null)
						service.putBytes("sv", svData);
					// dv is written even when activation failed.
					service.putBytes("dv", dynamicVector);
					service.commit();
	            
	            
					// Return the error code with the code error if the activation has failed.
					if(result < 0)
					{                                                                                                                                                                       
						// Failure codes are shifted by -2000, for example -3 becomes -2003, with
						// dvData[9] as the sub-code.
						error = new VDS_ApplicationError(result - 2000, dvData[9]); 
					}
					else
					{
						error = new VDS_ApplicationError(result);
					}
				}
			}
		}
		catch (VDS_PINException e)
		{
			// Unlike the other methods, this drops the PIN status sub-code.
			error = new VDS_ApplicationError(e.getErrorCode());
		}
		catch (VDS_FADException fadE)
		{
			error = new VDS_ApplicationError(fadE.getErrorCode());
		}
		catch (VDS_StorageException e)
		{
			error = new VDS_ApplicationError(e.getErrorCode());
		}
		return error;
	}	
}
