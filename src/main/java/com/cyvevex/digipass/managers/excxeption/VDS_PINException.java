package com.cyvevex.digipass.managers.excxeption;

/**
 * VDS_Exception thrown by the managers during PIN operation.
 * 
 */
public class VDS_PINException extends VDS_Exception
{

   private int pinStatus;

   /**
    * Default constructor.
    */
   public VDS_PINException()
   {
   }

   /**
    * Constructs an exception with an error code.
    * 
    * @param errorCode
    *           manager error code.
    */
   public VDS_PINException(int errorCode)
   {
      super(errorCode);
   }

   /**
    * Constructs an exception with an error code and a PIN status.
    * 
    * @param errorCode
    *           manager error code.
    * @param pinStatus
    *           pin error code.
    */
   public VDS_PINException(int errorCode, int pinStatus)
   {
      this(errorCode);
      this.pinStatus = pinStatus;
   }

   /**
    * Constructs an exception with a message.
    * 
    * @param message
    *           message of the exception.
    */
   public VDS_PINException(String message)
   {
      super(message);
   }

   /**
    * Accessor for PIN error code.
    * 
    * @return PIN error code.
    */
   public int getPinStatus()
   {
      return this.pinStatus;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getMessage()
   {
      return super.getMessage();
   }
}
