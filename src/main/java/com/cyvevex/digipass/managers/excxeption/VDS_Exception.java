package com.cyvevex.digipass.managers.excxeption;

/**
 * Checked exception thrown by the managers.
 * 
 */
public class VDS_Exception extends Exception
{

   private int errorCode;

   public VDS_Exception()
   {
      // No error code (By Default zero for ERROR_ZERO)
   }

   /**
    * Constructs an exception with an error code.
    * 
    * @param errorCode
    *           manager error code.
    */
   public VDS_Exception(int errorCode)
   {
      setErrorCode(errorCode);
   }
   
   /**
    * Construct an instance of VDS_Exception with a message. The error code is set to ERROR_ZERO
    * @param message message of the exception.
    */
   public VDS_Exception(String message)
   {
      super(message);
   }

   /**
    * Accessor for the error code.
    * 
    * @return error code.
    */
   public int getErrorCode()
   {
      return errorCode;
   }

   /**
    * Sets the error code.
    * 
    * @param errorCode
    *           error code.
    */
   public void setErrorCode(int errorCode)
   {
      this.errorCode = errorCode;
   }
}
