package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DigipassOutput;

/**
* Class describing the result of the operation passed back to the client application from the <code>VDS_ApplicationManager</code> class.
* If the value of the <code>errorCode</code> attribute is <code>NO_ERROR</code> (<code>0</code>) the whole operation, such as generating a response, 
* has been successful. If the error code value is greater than zero, the operation failed with a PIN processing error. In this 
* case, the <code>subCode</code> attribute gives information about the PIN status.  If the error code value is less than <code>0</code>
* the whole operation has failed.
*/
public class VDS_ApplicationError
{

	/**
	 * This is 0 unless the two-argument constructor set it.
	 */
	private int subCode;
	private int errorCode;
	private DigipassOutput output;
	
	/**
	 * A constant containing the no error code.
	 */
	public static final int NO_ERROR = 0;

	/** 
	* Constructs the application error object.
	* @param errorCode int containing the error code.
	*/ 
	public VDS_ApplicationError(int errorCode)
	{
		this.errorCode = errorCode;
	}

	/** 
	* Constructs the application error object.
	* @param errorCode int containing the error code.
	* @param subCode int containing the sub-code.
	*/ 
	public VDS_ApplicationError(int errorCode, int subCode)
	{
		this.errorCode = errorCode;
		this.subCode = subCode;
	}

	/**
	* Constructs the application error object.
	* @param output DigipassOutput containing the output of the methods
	* called in DP4Java.
	*/
	public VDS_ApplicationError(DigipassOutput output)
	{
		// A non-zero code drops the output, so getOutput then returns null. A null output throws
		// NullPointerException here.
		if(output.getErrorCode() != 0)
			errorCode = output.getErrorCode();
		else
		{
			errorCode = NO_ERROR;
			this.output = output;
		}
	}

	/**
	 * Returns the PIN sub code value.
	 * @return The sub code.
	 */
	public int getSubCode()
	{
		return subCode;
	}
	
	/**
	 * Sets the operation results from the <code>DP4Java</code> class.
	 * @param output DigipassOutput to store the output of the methods called in DP4Java.
	 */
	public void setOutput(DigipassOutput output)
	{
		// This does not change errorCode, so an output set on an error object does not make it a
		// success.
		this.output = output;
	}
	
	/**
	 * Returns the error code.
	 * @return The error code.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
	
	/**
	 * Accesses the operation results. 
	 * @return The results.
	 */
	public DigipassOutput getOutput()
	{
		return output;
	}
}
