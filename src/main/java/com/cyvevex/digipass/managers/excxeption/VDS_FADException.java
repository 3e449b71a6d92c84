package com.cyvevex.digipass.managers.excxeption;

/**
 * VDS_Exception thrown by the managers while decoding a FAD.
 * 
 */
public class VDS_FADException extends VDS_Exception
{

   /**
    * Constructs an exception with an error code.
    * 
    * @param errorCode
    *           manager error code.
    */
   public VDS_FADException(int errorCode)
   {
      super(errorCode);
   }
}
