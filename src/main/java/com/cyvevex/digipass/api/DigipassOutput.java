package com.cyvevex.digipass.api;

import java.util.Hashtable;

/** 
 * Structure used to handle the output parameters of the DP4Java class results.
 */
public class DigipassOutput
{
	/**
	 * This is null unless the Hashtable constructor or setResults supplied a table.
	 */
	private Hashtable results;
	private String message;
	private String detail;
	/**
	 * This stays 0 unless the int constructor is used. VDS_ApplicationError reads 0 as success and
	 * then keeps this output.
	 */
	private int errorCode = 0;
	
	/**
	 * Constructs a structure used to store the results of the method called in the DP4Java class.
	 * @param errorCode int containing the error code.
	 */
	public DigipassOutput(int errorCode)
	{
		this.errorCode = errorCode;
	}

	/**
	 * Constructs a structure used to store the results of the method called in the DP4Java class.
	 * @param message The message key containing the message textual description.
	 * @param detail The message key containing detailed textual information.
	 */
	public DigipassOutput(String message, String detail)
	{
		// errorCode stays 0 here, so this output counts as a success, not an error.
		this.message = message;
		this.detail = detail;
	}

	/**
	 * Constructs a structure used to store the results of the DP4Java method called.
	 * @param results Hashtable containing the output values.
	 */
	public DigipassOutput(Hashtable results)
	{
		// The table is kept by reference, so later changes by the caller show through getResults.
		this.results = results;               
	}

	/**
	 * Accesses the results output by the methods of the DP4Java class.
	 * @return The results.
	 */
	public Hashtable getResults()
	{
		return results;
	}

	/**
	 * Sets the results output by the methods of the DP4Java class.
	 * @param ht The results.
	 */
	public void setResults(Hashtable ht)
	{
		results = ht;
	}

	/**
	 * Returns the message description corresponding to the error code or warning.
	 * Will be <code>NULL</code> if no message was set for this return code.
	 * @return The message.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Returns a more detailed description corresponding to the error code or warning.
	 * Will be <code>NULL</code> if no detail was set for this return code.
	 * @return The detailed description.
	 */
	public String getDetail()
	{
		return detail;
	}

	/**
	 * Returns the error code.
	 * @return The error code.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
}
