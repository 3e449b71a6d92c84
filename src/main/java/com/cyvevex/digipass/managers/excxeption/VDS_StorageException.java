package com.cyvevex.digipass.managers.excxeption;

/**
 * VDS_Exception thrown by an IVDS_Storage when the data cannot be accessed.
 * 
 */
public class VDS_StorageException extends VDS_Exception
{

   /**
    * Constructs an exception with an error code.
    * 
    * @param errorCode
    *           manager error code.
    */
   public VDS_StorageException(int errorCode)
   {
      super(errorCode);
   }
}
