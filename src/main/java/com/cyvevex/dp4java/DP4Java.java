package com.cyvevex.dp4java;

import com.cyvevex.digipass.api.DigipassOutput;

/**
 * Every method forwards to the object in field a; only the two String methods taking a time also
 * write savedErrorCode.
 */
public class DP4Java {
    private int savedErrorCode;
    public com.cyvevex.digipass.api.DP4Java a = new com.cyvevex.digipass.api.DP4Java();

    /**
     * Returns the value saved by the last timed call whose result had a null message. It is 0 until
     * then and is not cleared by later calls.
     */
    public int a() {
        return savedErrorCode;
    }

    public int a(byte[] otpKey, String challenge, byte[] vector, byte[] inputData) {
        return this.a.activate(otpKey, challenge, vector, inputData);
    }

    public int a(byte[] otpKey, byte[] vector, byte[] data) {
        return this.a.changeDynamicVectorKey(otpKey, vector, data);
    }

    public int a(byte[] otpKey, byte[] vector, byte[] data, byte[] input) {
        return this.a.verifyStaticCheck(otpKey, vector, data, input);
    }

    public int a(byte[] otpKey, byte[] vector, byte[] data, byte[] input, byte[] inputData) {
        return this.a.initializeFromVectors(otpKey, vector, data, input, inputData);
    }

    public String a(int errorCode) {
        return this.a.errorMessage(errorCode);
    }

    public String a(byte[] otpKey, byte[] vector) {
        return this.a.extractSerialNumber(otpKey, vector);
    }

    public String a(byte[] otpKey, byte[] vector, byte[] data, byte[] input, long time) {
        DigipassOutput result = this.a.generateAtTime(otpKey, vector, data, input, time);
        // On a null getMessage(), result.getErrorCode() is kept for a() and null is returned. A non-null
        // getMessage() leaves the saved value unchanged.
        if (result.getMessage() == null) {
            this.savedErrorCode = result.getErrorCode();
            return null;
        }
        return result.getMessage();
    }

    public void a(String key, byte[] vector) {
        this.a.writeSerialNumber(key, vector);
    }

    public void a(byte[] otpKey, String key, byte[] vector) {
        this.a.applySerialNumber(otpKey, key, vector);
    }

    public void a(byte[] otpKey, byte[] vector, byte value) {
        this.a.handlePinError(otpKey, vector, value);
    }

    public boolean a(byte[] otpKey) {
        return this.a.hasOptionalPinFlag(otpKey);
    }

    /**
     * Unlike the timed overload, this neither checks the message for null nor saves anything for a().
     */
    public String b(byte[] otpKey, byte[] vector, byte[] data, byte[] input) {
        return this.a.generate(otpKey, vector, data, input).getMessage();
    }

    public String b(byte[] otpKey, byte[] vector, byte[] data, byte[] input, long time) {
        DigipassOutput result = this.a.validateAndGenerateAtTime(otpKey, vector, data, input, time);
        if (result.getMessage() == null) {
            this.savedErrorCode = result.getErrorCode();
            return null;
        }
        return result.getMessage();
    }

    public String c(byte[] otpKey, byte[] vector, byte[] data, byte[] input) {
        return this.a.validateAndGenerate(otpKey, vector, data, input).getMessage();
    }

    public boolean d(byte[] otpKey, byte[] vector, byte[] data, byte[] input) {
        return this.a.verifyPassword(otpKey, vector, data, input);
    }

    @Override
    public boolean equals(Object object) {
        return (object instanceof DP4Java) && this.a.equals(((DP4Java) object).a);
    }

    @Override
    public int hashCode() {
        return this.a.hashCode();
    }

    @Override
    public String toString() {
        return this.a.toString();
    }
}
