package com.cyvevex.digipass.api;

/**
 * Definitions of constants used by DigipassJava.  
 */  
public class VDS_Constant
{

	// Constants for lengths
	/**
	 * Length in bits of the challenge number of DIGIPASS, 112 bits.
	 */
	public static final short CONST_1_112 = 112;

	/**
	 * Length in bits of the serial number of DIGIPASS, 56 bits or 14 hex digits.
	 */
	public static final short CONST_2_56 = 56;

	/**
	 * Length in bytes of the seed of DIGIPASS, 146 bytes.
	 */
	public static final short CONST_3_146 = 146;

	/**
	 * Length of both the DIGIPASS database and the full activation data, 166 bytes.
	 */
	public static final short CONST_4_166 = 166;

	/**
	 * Length in bytes of the seed of DIGIPASS when resynchronization is configured, 142 bytes.
	 */
	public static final short CONST_5_142 = 142;

	/**
	 * Length of the activation code of DP202, 158 bytes.
	 */
	public static final short CONST_6_158 = 158;

	/**
	 * Maximum response length, 126 characters.
	 */
	public static final int CONST_7_126 = 126;

	/**
	 * Length in bytes of the Application Mask in a HEX string, 64 bytes.
	 */
	public static final short CONST_8_64 = 64;

	/**
	 * Length in bytes of a block of memory.
	 */
	public static final short CONST_9_512 = 512;

	/**
	 * Obsolete length in bytes of the PIN/Seed checksum, 4 bytes. Do not use.
	 */
	public static final short CONST_10_4 = 4;

	/**
	 * Number of extra bytes to use when creating a 7-byte array from a SN of 14 digits.
	 */
	public static final int CONST_11_3 = 3;

	/**
	 * Length of MD5 values in bytes, 7 bytes.
	 */
	public static final int CONST_12_7 = 7;

	/**
	 * Length of one resynchronization step, 20 bytes.
	 */
	public static final int CONST_13_20 = 20;

	/**
	 * Length in bytes of compression parameters, four words i.e.16 bytes.
	 */
	public static final int CONST_14_16 = 16;

	/**
	 * Length of application data, 20 bytes.
	 */
	public static final int CONST_15_20 = 20;

	/**
	 * Length of the keys, 16 bytes.
	 */
	public static final int CONST_16_16 = 16;

	/**
	 * Length of checksum, 4 bytes.
	 */
	public static final int CONST_17_4 = 4;

	/**
	 * Index of the status byte within the dplib database, {@value}.
	 */
	public static final int CONST_18_6 = 6;

	/**
	 * Length of text or hex counters, 8 bytes.
	 */
	public static final int CONST_19_8 = 8;

	/**
	 * Length of binary counter, 14 bytes.
	 */
	public static final int CONST_20_14 = 14;

	/**
	 * Length of PIN pattern, 47 bytes.
	 */
	public static final int CONST_21_47 = 47;

	/**
	 * Length of data specific to each type of DIGIPASS, 158 bytes.
	 */
	public static final int CONST_22_158 = 158;

	/**
	 * Length of optional HEX grid (activation code of DP202/210), 46 bytes.
	 */
	public static final int CONST_23_46 = 46;

	/**
	 * Total maximum length of DIGIPASS data, 166 bytes.
	 */
	public static final int CONST_24_166 = 166;

	/**
	 * Length of DIGIPASS ID, 54 bytes.
	 */
	public static final int CONST_25_54 = 54;

	/**
	 * Length of IV and last failed denominator, 21 bytes.
	 */
	public static final int CONST_26_21 = 21;

	// Constants for indexes in arrays
	public static final boolean CONST_27_FALSE = false;

	/**
	 * Index to the scan counter, {@value}.
	 */
	public static final int CONST_28_36 = 36;

	/**
	 * Index to the event counter, {@value}.
	 */
	public static final int CONST_29_37 = 37;

	/**
	 * Index to the offset/flipping, & time step, {@value}.
	 */
	public static final int CONST_30_38 = 38;

	/**
	 * Index to the PIN length, {@value}.
	 */
	public static final int CONST_31_39 = 39;

	/**
	 * Index to the history interval, {@value}.
	 */
	public static final int CONST_32_48 = 48;

	/**
	 * Index to the last dialog ASN, {@value}.
	 */
	public static final int CONST_33_49 = 49;

	/**
	 * Index to the last PIN verification ASN, {@value}.
	 */
	public static final int CONST_34_50 = 50;

	/**
	 * Index to the last response ASN, {@value}.
	 */
	public static final int CONST_35_51 = 51;

	/**
	 * Index to the Resynchronization parameter, {@value}.
	 */
	public static final int CONST_36_1 = 1;

	/**
	 * Index of the first byte of the PIN. {@value}.
	 */
	public static final int CONST_37_2 = 2;

	/**
	 * Index of first byte of the application Mask, and of IV. Main index within a dplib database, {@value} .
	 */
	public static final int CONST_38_16 = 16;

	/**
	 * Digit length of the checkdigit of DP202, {@value}.
	 */
	public static final int CONST_39_1 = 1;

	/**
	 * Index to the CPT value, {@value}.
	 */
	public static final int CONST_40_2 = 2;

	/**
	 * Index to the APP1 counter, {@value}.
	 */
	public static final int CONST_41_4 = 4;

	/**
	 * Index to the APP2 counter, {@value}.
	 */
	public static final int CONST_42_16 = 16;

	/**
	 * Index of the Data1 value (response), {@value}.
	 */
	public static final int CONST_43_32 = 32;

	/**
	 * Index of the IV, {@value}.
	 */
	public static final int CONST_44_52 = 52;

	/**
	 * Last index of the PIN, {@value}.
	 */
	public static final int CONST_45_1 = 1;

	/**
	 * Index of the first data byte, {@value}.
	 */
	public static final int CONST_46_2 = 2;

	/**
	 * Index of the text PIN, {@value}.
	 */
	public static final int CONST_47_4 = 4;

	/**
	 * Index of Data1 value (challenge), {@value}.
	 */
	public static final int CONST_48_16 = 16;

	/**
	 * Index of Data2 value (response), {@value}.
	 */
	public static final int CONST_49_32 = 32;

	/**
	 * Index of Data2 value (challenge), {@value}.
	 */
	public static final int CONST_50_53 = 53;

	// Others

	/**
	 * Initial value, {@value}.
	 */
	public static final int CONST_51_1 = 1;

	/**
	 * Initial value, {@value}.
	 */
	public static final int CONST_52_1 = 1;

	/**
	 * Used for initializing, {@value}.
	 */
	public static final int CONST_53_0 = 0;

	/**
	 * Maximum algorithm code constant, {@value}.
	 */
	public static final int CONST_54_32 = 32;

	/**
	 * Number of digits for the response, {@value}.
	 */
	public static final int CONST_55_16 = 16;

	/**
	 * Digit length of checkdigit, {@value}.
	 */
	public static final int CONST_56_2 = 2;

	// DES operation
	/**
	 * Serial number and adjusted challenge (see DES Calculation), {@value}.
	 */
	public static final int CONST_57_5 = 5;

	// For syncwindow mode
	/**
	 * (see Synchronization), {@value}.
	 */
	public static final int CONST_58_21 = 21;

	/**
	 * (see Synchronization), {@value}.
	 */
	public static final int CONST_59_22 = 22;

	/**
	 * (see Synchronization), {@value}.
	 */
	public static final int CONST_60_23 = 23;

	// Reserved for OeA card (not used for DIGIPASS)
	/**
	 * (see Synchronization), {@value}.
	 */
	public static final byte CONST_61_0 = 0;

	/**
	 * (see Synchronization), {@value}.
	 */
	public static final byte CONST_62_1 = 1;

	/**
	 * (see Synchronization), {@value}.
	 */
	public static final byte CONST_63_2 = 2;

	/**
	 * (see Synchronization), {@value}.
	 */
	public static final byte CONST_64_15 = 15;

	// Reserved for SIM cards (not used for DIGIPASS)
	/**
	 * (see Synchronization), {@value}.
	 */
	public static final int CONST_65_24 = 24;

	/**
	 * (see Synchronization), {@value}.
	 */
	public static final int CONST_66_25 = 25;

	// For events counter mode
	/**
	 * (see Synchronization), {@value}.
	 */
	public static final byte CONST_67_2 = 2;

	// For the time step and offset/flipping
	/**
	 * (see Synchronization), {@value}.
	 */
	public static final int CONST_68_26 = 26;

	// For the time step and offset/flipping
	/**
	 * (see Synchronization), {@value}.
	 */
	public static final int CONST_69_27 = 27;

	/**
	 * Offset to the time window, {@value}.
	 */
	public static final int CONST_70_28 = 28;

	/**
	 * Index of time step in event mode, {@value}.
	 */
	public static final int CONST_71_29 = 29;

	/**
	 * Index of time window in % in time mode, {@value}.
	 */
	public static final int CONST_72_29 = 29;

	/**
	 * (see Synchronization), {@value}.
	 */
	public static final int CONST_73_30 = 30;

	// For PIN validation
	/**
	 * (see PIN Management), {@value}.
	 */
	public static final int CONST_74_0 = 0;

	/**
	 * (see PIN Management), {@value}.
	 */
	public static final int CONST_75_1 = 1;

	/**
	 * (see PIN Management), {@value}.
	 */
	public static final int CONST_76_9 = 9;

	/**
	 * Index of the fail counter, {@value}.
	 */
	public static final int CONST_77_31 = 31;

	/**
	 * Offset for unlocking the DIGIPASS, {@value}.
	 */
	public static final int CONST_78_35 = 35;

	/**
	 * Main index in packed dplib, {@value}.
	 */
	public static final int CONST_79_36 = 36;

	/**
	 * (see PIN Management), {@value}.
	 */
	public static final short CONST_80_2 = 2;

	/**
	 * Negative flag to check PIN and password, {@value}.
	 */
	public static final int CONST_81_NEG6 = -6;

	/**
	 * Negative flag for reset pin counter, {@value}.
	 */
	public static final int CONST_82_NEG7 = -7;

	/**
	 * Negative flag for reset pin command, {@value}.
	 */
	public static final int CONST_83_NEG8 = -8;

	// Constants for Application data

	/**
	 * AppData? Activation flag, {@value}.
	 */
	public static final long CONST_84_32768 = 0x8000L;

	/**
	 * AppData? Time CPT flag, {@value}.
	 */
	public static final long CONST_85_8192 = 0x2000L;

	/**
	 * AppData? Limit flag, {@value}.
	 */
	public static final long CONST_86_131072 = 0x20000L;

	/**
	 * AppData? Text flag, {@value}.
	 */
	public static final long CONST_87_65536 = 0x10000L;

	/**
	 * AppData? Four letters flag, {@value}.
	 */
	public static final long CONST_88_786432 = 0xC0000L;

	/**
	 * AppData? Max length flag, {@value}.
	 */
	public static final long CONST_89_240 = 0xF0L;

	/**
	 * AppData? Application length, {@value}.
	 */
	public static final long CONST_90_983040 = 0xF0000L;

	/**
	 * AppData? PIN pattern flag, {@value}.
	 */
	public static final long CONST_91_2048 = 0x800L;
	/**
	 * AppData? Call RFU, {@value}.
	 */
	public static final long CONST_92_512 = 0x200L;

	/**
	 * AppData? Text PIN flag, {@value}.
	 */
	public static final long CONST_93_256 = 0x100L;

	/**
	 * AppData? PIN length, {@value}.
	 */
	public static final long CONST_94_15 = 0x0FL;

	/**
	 * AppData? Maximum PIN length, {@value}.
	 */
	public static final long CONST_95_32768 = 0x8000L;

	/**
	 * AppData? Activate vital data, {@value}.
	 */
	public static final long CONST_96_4096 = 0x1000L;

	/**
	 * AppData? Activate, {@value}.
	 */
	public static final long CONST_97_16384 = 0x4000L;

	/**
	 * Appdata? OATH challenge-response, {@value}.
	 */
	public static final int CONST_98_1073741824 = 0x40000000;

	/**
	 * AppData? OATH challenge-response, {@value}.
	 */
	public static final int CONST_99_134217728 = 0x8000000;

	/**
	 * AppData? Small is added, {@value}.
	 */
	public static final long CONST_100_4194304 = 0x400000L;

	/**
	 * Trust resynchronization window in seconds for time-based algorithms, {@value}.
	 */
	public static final int CONST_101_3600 = 0x0E10;

	// Reserved for the model of DIGIPASS (good/bad numbers)
	/**
	 * Used in Reference Code Insertion, {@value}.
	 */
	public static final int CONST_102_36 = 36;

	/**
	 * Model of DIGIPASS (1 to 255) +, {@value}.
	 */
	public static final int CONST_103_36 = 36;

	/**
	 * (1 to 255)+, {@value}.
	 */
	public static final int CONST_104_100 = 100;

	/**
	 * Stop time process for tokens, {@value}.
	 */
	public static final int CONST_105_3600 = 0x0E10;

	/**
	 * AppData? Algo type, {@value}.
	 */
	public static final int CONST_106_24 = 24;

	// Reserved for algorithm of DIGIPASS
	/**
	 * OATH HOTP, {@value}.
	 */
	public static final int CONST_107_1 = 1;

	/**
	 * OATH TOTP, {@value}.
	 */
	public static final int CONST_108_2 = 2;

	/**
	 * ANSI X9.9 & ISO, {@value}.
	 */
	public static final int CONST_109_3 = 3;

	/**
	 * LUHN, {@value}.
	 */
	public static final int CONST_110_4 = 4;

	/**
	 * Authentication mode, {@value}.
	 */
	public static final int CONST_111_5 = 5;

	/**
	 * Signature mode, {@value}.
	 */
	public static final int CONST_112_6 = 6;

	/**
	 * Binary counter size in mode, {@value}.
	 */
	public static final int CONST_113_2 = 2;

	/**
	 * Local decimalisation for signature reference number mode, {@value}.
	 */
	public static final int CONST_114_9 = 9;

	/**
	 * Application Data 2, {@value}.
	 */
	public static final int CONST_115_10 = 10;

	/**
	 * Hidden data 0, {@value}.
	 */
	public static final int CONST_116_18 = 18;

	/**
	 * Hidden data 1 time CPT VitalData, {@value}.
	 */
	public static final int CONST_117_26 = 26;

	/**
	 * Hidden data 2 Block1, {@value}.
	 */
	public static final int CONST_118_30 = 30;

	/**
	 * Hidden1 length, {@value}.
	 */
	public static final int CONST_119_8 = 8;

	/**
	 * Hidden2 Application Mask, {@value}.
	 */
	public static final int CONST_120_34 = 34;

	/**
	 * Hidden3 Resynch data, {@value}.
	 */
	public static final int CONST_121_38 = 38;

	/**
	 * Hidden4 application counter, {@value}.
	 */
	public static final int CONST_122_50 = 50;

	/**
	 * Data1 text string, {@value}.
	 */
	public static final int CONST_123_54 = 54;

	/**
	 * Availability in days, {@value}.
	 */
	public static final int CONST_124_55 = 55;

	/**
	 * Check PIN pattern, {@value}.
	 */
	public static final int CONST_125_240 = 240;

	/**
	 * Check text PIN, {@value}.
	 */
	public static final int CONST_126_15 = 15;

	/**
	 * Checked after activation if enabled, {@value}.
	 */
	public static final int CONST_127_15 = 15;

	/**
	 * VDS_ApplicationError code when an error occurs while retrieving the information of the DIGIPASS, {@value}.
	 */
	public static final int CONST_128_NEG1 = -1;

	/**
	 * ErrorCode when there is an incoherent value concerning lengths or other values, {@value}.
	 */
	public static final int CONST_129_NEG2 = -2;

	/**
	 * ErrorCode when an error occurs while managing Data, {@value}.
	 */
	public static final int CONST_130_NEG3 = -3;

	// Error Codes for general data management
	/**
	 * An error occurred while decoding the input APPLI fields, {@value}.
	 */
	public static final int CONST_131_NEG4 = -4;

	/**
	 * There is too much data to decompress or the buffer is too small, {@value}.
	 */
	public static final int CONST_132_NEG5 = -5;

	/**
	 * Error code for incorrect PIN, {@value}.
	 */
	public static final byte CONST_133_1 = 1;

	/**
	 * Negative value for non-dlled test, {@value}.
	 */
	public static final int CONST_134_NEG20000 = -20000;

	/**
	 * Local warning, {@value}.
	 */
	public static final int CONST_135_NEG9 = -9;

	/**
	 * Local warning, {@value}.
	 */
	public static final byte CONST_136_2 = 2;

	/**
	 * Every field here is a compile-time constant, so its value is copied into each class that
	 * reads it. After changing one, recompile all code that uses it. Many constants share a value
	 * (this one with CONST_36_1, CONST_39_1 and CONST_51_1, for example), so look uses up by name,
	 * not by value.
	 */
	public static final int CONST_137_1 = 1;

	/**
	 * Maximum AppData length with activation, {@value}.
	 */
	public static final int CONST_138_0 = 0;

	/** 
	 * Clear PIN, {@value}.
	 */
	public static final byte CONST_139_0 = 0;

	/** 
	 * Length of clear PIN, {@value}.
	 */
	public static final byte CONST_140_1 = 1;

	/** 
	 * Length of resynchronized FADs on one byte, {@value}.
	 */
	public static final byte CONST_141_1 = 1;

	/**
	 * Prefix length for challenge-response, {@value}.
	 */
	public static final byte CONST_142_0 = 0;

	/**
	 * Index of the most significant byte, {@value}.
	 */
	public static final byte CONST_143_2 = 2;

	/**
	 * Common length for OCRA functions, {@value}.
	 */
	public static final byte CONST_144_2 = 2;

	/**
	 * Common length for OCRA functions, {@value}.
	 */
	public static final byte CONST_145_3 = 3;

	/**
	 * Common length for OCRA functions, {@value}.
	 */
	public static final byte CONST_146_4 = 4;

	/**
	 * Common length for OCRA functions, {@value}.
	 */
	public static final byte CONST_147_16 = 16;

	/**
	 * Common length for OCRA functions, {@value}.
	 */
	public static final byte CONST_148_32 = 32;

	/**
	 * Common length for OCRA functions, {@value}.
	 */
	public static final long CONST_149_8388608 = 0x800000L;

	/**
	 * OATH challenge, {@value}.
	 */
	public static final long CONST_150_67108864 = 0x4000000L;

	/**
	 * OATH challenge, {@value}.
	 */
	public static final byte CONST_151_64 = 64;

	/**
	 * OATH challenge, {@value}.
	 */
	public static final byte CONST_152_NEG128 = -128;

	/**
	 * Length of the standard OCRA Suite, {@value}.
	 */
	public static final short CONST_153_7 = 7;

	/**
	 * Length of OATH HOTP Suite, {@value}.
	 */
	public static final short CONST_154_14 = 14;

	/**
	 * Signature mode length, {@value}.
	 */
	public static final short CONST_155_34 = 34;

	/**
	 * 54 digits for Random 8 in signature mode, {@value}.
	 */
	public static final short CONST_156_54 = 54;

	/**
	 * Signature mode length, {@value}.
	 */
	public static final short CONST_157_30 = 30;

	/**
	 * Signature or challenge mode length, {@value}.
	 */
	public static final short CONST_158_46 = 46;

}
