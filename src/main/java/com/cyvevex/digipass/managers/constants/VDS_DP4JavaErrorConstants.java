/*
 * Holds negative int error codes as public compile-time constants, each named after the magnitude
 * of its value. No value repeats within this class or in VDS_ErrorConstants, so each code maps to
 * one constant across both sets.
 */
package com.cyvevex.digipass.managers.constants;

public class VDS_DP4JavaErrorConstants
{
    public static final int DP4_ERROR_NEG_209 = -209;
    public static final int DP4_ERROR_NEG_208 = -208;
    public static final int DP4_ERROR_NEG_207 = -207;
    /**
     * This is the only four-digit code here; keep the name and the value matching if either one
     * changes.
     */
    public static final int DP4_ERROR_NEG_2000 = -2000;

    public static final int DP4_ERROR_NEG_212 = -212;
    public static final int DP4_ERROR_NEG_211 = -211;
    public static final int DP4_ERROR_NEG_210 = -210;
    
    public static final int DP4_ERROR_NEG_206 = -206;
    public static final int DP4_ERROR_NEG_205 = -205;

    public static final int DP4_ERROR_NEG_49 = -49;
    public static final int DP4_ERROR_NEG_48 = -48;
    public static final int DP4_ERROR_NEG_47 = -47;
    public static final int DP4_ERROR_NEG_46 = -46;
    public static final int DP4_ERROR_NEG_36 = -36;
    public static final int DP4_ERROR_NEG_35 = -35;
    public static final int DP4_ERROR_NEG_51 = -51;
    public static final int DP4_ERROR_NEG_37 = -37;
}
