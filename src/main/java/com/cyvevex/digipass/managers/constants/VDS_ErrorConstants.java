/*
 * Lists the managers' integer result codes as public static final ints: zero for the nominal case
 * and negative values for everything else, with each name ending in the magnitude it holds. A
 * VDS_Exception built without a code reports 0, which equals ERROR_ZERO, so only a nonzero code
 * marks a failure. These are compile-time constants, so their values are copied into the classes
 * that read them, and a changed value reaches callers only after those classes are recompiled.
 */
package com.cyvevex.digipass.managers.constants;

/**
 * This class contains the different error codes.
 * 
 */
public class VDS_ErrorConstants
{
   /**
    * This is the most negative code in the class. Values run from -199 up to 0 but are not
    * declared in numeric order, so read each value rather than its position.
    */
   public static final int ERROR_NEG_199 = -199;
   public static final int ERROR_NEG_114 = -114;
   
   public static final int ERROR_NEG_110 = -110;
   
   public static final int ERROR_NEG_108 = -108;
   
   public static final int ERROR_NEG_106 = -106;
   public static final int ERROR_NEG_105 = -105;
   
   public static final int ERROR_NEG_102 = -102;
   public static final int ERROR_NEG_101 = -101;
   
   public static final int ERROR_NEG_95  = -95;
   
   public static final int ERROR_NEG_94  = -94;
   public static final int ERROR_NEG_93  = -93;
   public static final int ERROR_NEG_91  = -91;
   public static final int ERROR_NEG_90  = -90;
   public static final int ERROR_NEG_92  = -92;
   public static final int ERROR_NEG_56  = -56;

   public static final int ERROR_NEG_34  = -34;
   public static final int ERROR_NEG_33  = -33;
   public static final int ERROR_NEG_32  = -32;
   public static final int ERROR_NEG_31  = -31;
   public static final int ERROR_NEG_30  = -30;
   public static final int ERROR_NEG_29  = -29;
   public static final int ERROR_NEG_28  = -28;
   public static final int ERROR_NEG_27  = -27;
   public static final int ERROR_NEG_26  = -26;
   public static final int ERROR_NEG_25  = -25;
   public static final int ERROR_NEG_24  = -24;
   public static final int ERROR_NEG_23  = -23;
   public static final int ERROR_NEG_22  = -22;
   public static final int ERROR_NEG_20  = -20;
   public static final int ERROR_NEG_19  = -19;
   public static final int ERROR_NEG_18  = -18;
   public static final int ERROR_NEG_17  = -17;
   public static final int ERROR_NEG_9   = -9;
   public static final int ERROR_NEG_8   = -8;
   public static final int ERROR_NEG_7   = -7;
   public static final int ERROR_NEG_6   = -6;

   public static final int ERROR_NEG_5   = -5;
   public static final int ERROR_NEG_4   = -4;
   public static final int ERROR_NEG_3   = -3;
   public static final int ERROR_NEG_2   = -2;
   /**
    * Naming rule: ERROR_NEG_n holds -n, for example ERROR_NEG_1 is -1. A new code should follow
    * this rule and avoid any value already used here or in VDS_DP4JavaErrorConstants.
    */
   public static final int ERROR_NEG_1   = -1;
   /**
    * Nominal use case.
    */
   public static final int ERROR_ZERO    = 0x00;
   /**
    * The codes from here to the end of the class span -40 to -65, with gaps. They are declared
    * after ERROR_ZERO rather than with the other negative codes, but their placement does not
    * affect their values.
    */
   public static final int ERROR_NEG_62  = -62;
   public static final int ERROR_NEG_61  = -61;
   public static final int ERROR_NEG_60  = -60;
   public static final int ERROR_NEG_59  = -59;
   public static final int ERROR_NEG_58  = -58;
   public static final int ERROR_NEG_57  = -57;
   public static final int ERROR_NEG_55  = -55;
   public static final int ERROR_NEG_54  = -54;
   public static final int ERROR_NEG_53  = -53;
   public static final int ERROR_NEG_50  = -50;
   public static final int ERROR_NEG_45  = -45;
   public static final int ERROR_NEG_44  = -44;
   public static final int ERROR_NEG_43  = -43;
   public static final int ERROR_NEG_40  = -40;
   public static final int ERROR_NEG_65  = -65;
   public static final int ERROR_NEG_64  = -64;
   public static final int ERROR_NEG_63  = -63;
}
