package com.cyvevex.dp4java;

import com.cyvevex.digipass.api.DigipassOutput;

/**
 * Every method forwards to the object in field a; only the two String methods taking a time also
 * write b.
 */
public class DP4Java {
    private int b;
    public com.cyvevex.digipass.api.DP4Java a = new com.cyvevex.digipass.api.DP4Java();

    /**
     * Returns the value saved by the last timed call whose result had a null b(). It is 0 until
     * then and is not cleared by later calls.
     */
    public int a() {
        return b;
    }

    public int a(byte[] otpKey, String challenge, byte[] vector, byte[] inputData) {
        return this.a.a(otpKey, challenge, vector, inputData);
    }

    public int a(byte[] otpKey, byte[] vector, byte[] data) {
        return this.a.a(otpKey, vector, data);
    }

    public int a(byte[] otpKey, byte[] vector, byte[] data, byte[] input) {
        return this.a.c(otpKey, vector, data, input);
    }

    public int a(byte[] otpKey, byte[] vector, byte[] data, byte[] input, byte[] inputData) {
        return this.a.a(otpKey, vector, data, input, inputData);
    }

    public String a(int errorCode) {
        return this.a.a(errorCode);
    }

    public String a(byte[] otpKey, byte[] vector) {
        return this.a.a(otpKey, vector);
    }

    public String a(byte[] otpKey, byte[] vector, byte[] data, byte[] input, long time) {
        DigipassOutput result = this.a.a(otpKey, vector, data, input, time);
        // On a null b(), result.d() is kept for a() and null is returned. A non-null b() leaves
        // the saved value unchanged.
        if (result.b() == null) {
            this.b = result.d();
            return null;
        }
        return result.b();
    }

    public void a(String key, byte[] vector) {
        this.a.a(key, vector);
    }

    public void a(byte[] otpKey, String key, byte[] vector) {
        this.a.a(otpKey, key, vector);
    }

    public void a(byte[] otpKey, byte[] vector, byte value) {
        this.a.a(otpKey, vector, value);
    }

    public boolean a(byte[] otpKey) {
        return this.a.a(otpKey);
    }

    /**
     * Unlike the timed overload, this neither checks b() for null nor saves anything for a().
     */
    public String b(byte[] otpKey, byte[] vector, byte[] data, byte[] input) {
        return this.a.a(otpKey, vector, data, input).b();
    }

    public String b(byte[] otpKey, byte[] vector, byte[] data, byte[] input, long time) {
        DigipassOutput result = this.a.b(otpKey, vector, data, input, time);
        if (result.b() == null) {
            this.b = result.d();
            return null;
        }
        return result.b();
    }

    public String c(byte[] otpKey, byte[] vector, byte[] data, byte[] input) {
        return this.a.b(otpKey, vector, data, input).b();
    }

    public boolean d(byte[] otpKey, byte[] vector, byte[] data, byte[] input) {
        return this.a.d(otpKey, vector, data, input);
    }

    @Override
    public boolean equals(Object object) {
        return this.a.equals(object);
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
