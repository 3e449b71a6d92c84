package com.cyvevex.digipass.managers.constants;

/**
 * This class contains string constants for the different keys used by managers.
 * 
 */
public class VDS_ManagerConstants
{
   /**
    * Key used to transmit the alea.<br>
    * <code>"alea"</code>
    */
   public static final String KEY_ALEA     = "alea";
   /**
    * Key used to transmit the CHS.<br>
    * <code>"chs"</code>
    */
   public static final String KEY_CHS      = "chs";
   /**
    * Key used to transmit the xfad.<br>
    * <code>"xfad"</code>
    */
   public static final String KEY_XFAD     = "xfad";
   /**
    * Key used to transmit the SNS.<br>
    * <code>"sns"</code>
    */
   public static final String KEY_SNS      = "sns";
   /**
    * Key used to transmit the alea.<br>
    * <code>"alea_byte"</code>
    */
   public static final String KEY_ALEA_BYTE    = "alea_byte";
   /**
    * Key used to transmit the sv.<br>
    * <code>"sv"</code>
    */
   public static final String KEY_SV       = "sv";
   /**
    * Key used to transmit the sv as a string.<br>
    * <code>"sv_string"</code>
    */
   public static final String KEY_SV_STRING       = "sv_string";
   /**
    * Key used to transmit the dv.<br>
    * <code>"dv"</code>
    */
   public static final String KEY_DV       = "dv";
   /**
    * Key used to transmit the user ID.<br>
    * <code>"userID"</code>
    */
   public static final String KEY_USER_ID  = "userID";
   /**
    * Key used to transmit the ID.<br>
    * <code>"ID"</code>
    */
   public static final String KEY_ID       = "ID";
   /**
    * Key used to transmit a shift to a CS algorithm.<br>
    * <code>"cs_shift"</code>
    */
   public static final String KEY_CS_SHIFT = "cs_shift";
   /**
    * Key used to transmit the first part of an activation code. <br>
    * <code>"acode1"</code>
    */
   public static final String KEY_ACODE1   = "acode1";
   /**
    * Key used to transmit the second part of an activation code. <br>
    * <code>"acode2"</code>
    */
   public static final String KEY_ACODE2   = "acode2";
   /**
    * Key used to transmit the Pin.<br>
    * <code>"PIN"</code>
    */
   public static final String KEY_PIN      = "PIN";
   /**
    * Key used to transmit the old Pin.<br>
    * <code>"oldPIN"</code>
    */
   public static final String KEY_OLD_PIN  = "oldPIN";
   /**
    * Key used to transmit the serial number of the device.<br>
    * <code>"serial"</code>
    */
   public static final String KEY_SERIAL   = "serial";

   /**
    * Key used to transmit the first codeword.
    * <br>
    * <code>"codeword1"</code>
    */
   public static final String KEY_CODEWORD1 = "codeword1";
   /**
    * Key used to transmit the second codeword.
    * <br>
    * <code>"codeword2"</code>
    */
   public static final String KEY_CODEWORD2 = "codeword2";
   
   public static final String KEY_DEVICE_TIME = "device_time";
   public static final String KEY_APP1_COUNTER = "app1_counter";
   public static final String KEY_APP2_COUNTER = "app2_counter";
   public static final String KEY_VERSION = "version";
   public static final String KEY_ERC_DEC2 = "erc_dec2";
   public static final String KEY_ERC_HEX = "erc_hex";
   public static final String KEY_XERC = "xerc";

   
}
