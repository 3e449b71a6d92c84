/*
 * Implements a software one-time-password token over two caller-owned byte arrays: a configuration
 * vector that is only read, and a state vector that is changed in place. activateWithLabel turns
 * an activation code and the serial number into a 16-byte key and stores it wrapped under a caller
 * key. The PIN methods then compute a PIN check value, derive a PIN key and count wrong PINs.
 * generate, validateAndGenerate and verifyResponse all call runAlgorithm, which builds an 8-byte
 * block from the date, an event counter or elapsed time plus optional challenge fields, encrypts
 * it with DES, AES or HMAC-SHA1, and formats it as response and rhc strings. verifyResponse
 * recovers the time embedded in a response, searches nearby time steps for a match and records the
 * accepted time. The state vector must be kept and passed back between calls, because counters,
 * statuses and the wrapped key live in it.
 */
package com.cyvevex.digipass.api;

import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Every method works on caller-owned arrays: staticVector, which nothing here writes, and
 * dynamicVector, which is updated in place. Offsets the code uses in dynamicVector: 0 is a marker
 * that deriveKey tests, 1 is the status, 2..8 are the last seven serial characters and 9 is the
 * activation tries left. 10..25 hold the wrapped key and 26..29 the last verified time. 34..37 and
 * 42..45 are the counters of modes 1 and 2, 50..53 the PIN check value, and 54 and 55 the PIN
 * error counters.
 */
public class DP4Java {

    public static final String VERSION = "2.0.9";

    /**
     * Byte substitution used in two directions. permuteBytes indexes it with a byte value, and
     * lookupSubstitution searches it for a value and returns the index. The two directions undo
     * each other only while every entry occurs once.
     */
    private static final int[] SUBSTITUTION_TABLE = new int[] {
            146, 130, 85, 35, 144, 113, 34, 99,
            55, 37, 254, 255, 250, 251, 252, 253,
            89, 83, 6, 68, 121, 117, 136, 19,
            100, 54, 239, 234, 235, 236, 237, 238,
            52, 70, 53, 33, 87, 39, 32, 101,
            119, 3, 218, 219, 220, 221, 222, 223,
            16, 120, 129, 73, 132, 1, 50, 150,
            17, 2, 203, 204, 205, 206, 207, 202,
            4, 36, 0, 84, 69, 114, 135, 9,
            115, 131, 188, 189, 190, 191, 186, 187,
            118, 152, 18, 66, 56, 51, 148, 5,
            145, 134, 173, 174, 175, 170, 171, 172,
            40, 57, 104, 71, 21, 86, 96, 23,
            153, 7, 158, 159, 154, 155, 156, 157,
            38, 24, 80, 116, 147, 137, 112, 97,
            49, 88, 143, 138, 139, 140, 141, 142,
            22, 105, 48, 8, 67, 133, 103, 98,
            149, 72, 122, 123, 124, 125, 126, 127,
            82, 102, 20, 41, 25, 151, 81, 64,
            128, 65, 107, 108, 109, 110, 111, 106,
            229, 244, 163, 178, 193, 208, 233, 248,
            167, 182, 92, 93, 94, 95, 90, 91,
            245, 164, 179, 194, 209, 224, 249, 168,
            183, 198, 77, 78, 79, 74, 75, 76,
            165, 180, 195, 210, 225, 240, 169, 184,
            199, 214, 62, 63, 58, 59, 60, 61,
            181, 196, 211, 226, 241, 160, 185, 200,
            215, 230, 47, 42, 43, 44, 45, 46,
            197, 212, 227, 242, 161, 176, 201, 216,
            231, 246, 26, 27, 28, 29, 30, 31,
            213, 228, 243, 162, 177, 192, 217, 232,
            247, 166, 11, 12, 13, 14, 15, 10 };

    /**
     * Converts one ASCII hex character of either case to 0..15 and returns -1 for anything else.
     * For example, '7' gives 7, and 'c' or 'C' gives 12. computeCheckChar stops on the -1.
     */
    private static byte hexCharValue(byte value) {
        if ((value >= 0x30) && (value <= 0x39)) {
            return (byte) (value - 0x30);
        }
        if ((value >= 0x61) && (value <= 0x66)) {
            return (byte) (value + 10 - 0x61);
        }
        if ((value >= 0x41) && (value <= 0x46)) {
            return (byte) (value + 10 - 0x41);
        }
        return -1;
    }

    // Folds both counters, byte by byte, into a single decimal digit.
    private static byte digitChecksum(short counterA, short counterB) {
        // Each step computes (previous * 256 + next byte) mod 10, so the four bytes
        // counterA:counterB are reduced as one big-endian 32-bit number modulo 10. For counterA
        // 0x0102 and counterB 0x0304 the steps give 1, then 258 % 10 = 8, then 2051 % 10 = 1, then
        // 260 % 10 = 0.
        int value = ((counterA >> 8) & 0xFF) % 10 & 0xF;
        value = ((value << 8) + (counterA & 0xFF)) % 10 & 0xF;
        value = ((value << 8) + ((counterB >> 8) & 0xFF)) % 10 & 0xF;
        value = ((value << 8) + (counterB & 0xFF)) % 10 & 0xF;
        return (byte) value;
    }

    /**
     * Computes a check character over count characters starting at data[offset]. Decimal mode
     * works modulo 11 and 10, and hex mode modulo 17 and 16. Any character hexCharValue rejects
     * makes the result -1. The result is an ASCII code, '0'..'9' or, in hex mode, 'A'..'F'.
     * Decimal mode still accepts 'A'..'F' as input, since hexCharValue gives them 10..15.
     */
    private byte computeCheckChar(boolean decimal, byte[] data, short offset, short count) {

        byte limit;
        byte base;
        if (decimal) {
            limit = 11;
            base = 10;
        } else {
            limit = 17;
            base = 16;
        }

        // A running sum equal to base is kept rather than turned to 0, and doubling is reduced
        // modulo limit, so check stays in 1..base between characters. Trace for decimal "12":
        // 10+1=11 becomes 1, doubled to 2; 2+2=4, doubled to 8; 11-8=3, so the result is '3'.
        byte check = base;
        for (short s = 0x0; s < count; s += 0x1) {
            short digit = hexCharValue(data[(short) (offset + s)]);
            if (digit < 0) {
                return -1;
            }

            check += digit;
            if (check > base) {
                check -= base;
            }
            check = (byte) (check << 1);
            if (check > limit) {
                check -= limit;
            }
        }
        // limit - check lies in 1..base, and base itself stands for 0: in decimal mode 11 - 1 = 10
        // gives '0'.
        check = (byte) (limit - check);
        if (check == base) {
            check = 0;
        }
        if (check < 10) {
            return check += 48;
        }
        // Values 10..15 map to letters: 10 + 65 - 10 = 65, which is 'A'.
        return (byte) ((check += 65) - 10);
    }

    /**
     * Fills the 4-byte checkValue for a length-prefixed PIN (pin[0] digits in pin[1..]), choosing
     * the algorithm from staticVector[23] as the callers pass it. 0 leaves zeros, 1 stores a
     * doubling digit sum, 2 stores the first four MD5 bytes, and other values also leave zeros.
     * The return is 0, except -4 when algorithm 1 sums to zero.
     */
    private static int runCheckAlgorithm(byte[] pin, byte algorithm, byte[] checkValue) {
        int result = 0;
        for (int j = 0; j < 4; j++)
            checkValue[j] = 0;
        switch (algorithm) {
            case 0:
                break;
            case 1:
                // Doubles the first, third, fifth digit and so on, subtracting 9 from doubled
                // values above 9, and keeps only the last decimal digit of the sum. For PIN
                // {3,'1','2','3'} the digits become 2, 2 and 6; the sum is 10, so checkValue[0] is
                // 0. Digits are taken as character minus '0' with no range check.
                int doubleDigit = 1;
                int sum = 0;
                for (int n = 1; n <= pin[0]; n++) {
                    int digit = pin[n] - 48;
                    if (doubleDigit != 0) {
                        digit *= 2;
                        if (digit > 9) {
                            digit -= 9;
                        }
                    }
                    sum += digit;
                    doubleDigit = doubleDigit == 0 ? 1 : 0;
                }
                // A zero sum, as from a PIN of only '0' characters, returns -4;
                // initializeFromVectors then skips storing the check value.
                result = sum > 0 ? 0 : -4;
                checkValue[0] = (byte) (sum % 10);
                break;
            case 2:
                // Hashes every byte after the length prefix, pin.length - 1 of them rather than
                // pin[0], so bytes beyond the digits change the result.
                byte[] pinDigits = new byte[(pin.length - 1)];
                System.arraycopy(pin, 1, pinDigits, 0, pinDigits.length);
                MD5Digest digest = new MD5Digest();
                byte[] digestValue = new byte[digest.getDigestSize()];
                digest.update(pinDigits, 0, pinDigits.length);
                digest.doFinal(digestValue, 0);
                System.arraycopy(digestValue, 0, checkValue, 0, checkValue.length);
        }

        return result;
    }

    /**
     * Checks and upper-cases, in place, a length-prefixed field list: chars[0] is the field count
     * and each field is a length byte followed by that many characters, e.g. {2, 2,'a','b',
     * 1,'7'}. Lower-case letters are converted first. Each character must then be 0-9 or A-Z when
     * allowLetters is set, and 0-9 or A-F otherwise. The caller's array is changed, the first bad
     * character returns -108, and null or empty input returns 0.
     */
    private static int validateAlphanumeric(byte[] chars, boolean allowLetters) {
        if (chars == null || chars.length == 0) {
            return 0;
        }

        int k = 0, i = 1;
        while ( (k < chars[0]) && (i < chars.length) ) {
            // Running past the end of the array ends the current field early instead of throwing,
            // so a length byte larger than the remaining data is tolerated.
            for (int j = 0; j < chars[i]; j++) {
                if ((j + i + 0x1) >= chars.length) {
                    break;
                }
                // convert lower case to upper case
                if ((chars[j + i + 0x1] >= 0x61)
                    && (chars[j + i + 0x1] <= 0x7A)) {
                    chars[j + i + 0x1] -= 0x20;
                }
                if (allowLetters) {
                    if ((chars[j + i + 0x1] < 0x30)
                        || (chars[j + i + 0x1] > 0x39 && chars[j + i + 0x1] < 0x41)
                        || (chars[j + i + 0x1] > 0x5A)) {
                        return -108;
                    }

                } else {

                    if ((chars[j + i + 0x1] < 0x30)
                        || (chars[j + i + 0x1] > 0x39 && chars[j + i + 0x1] < 0x41)
                        || (chars[j + i + 0x1] > 0x46)) {
                        return -108;
                    }
                }
            }
            // Jumps over this field's length byte and characters to the next length byte; the i <
            // chars.length test stops a count larger than the data present.
            i += (chars[i] + 0x1);
            k++;
        }
        return 0; // return SUCCESS
    }

    /**
     * Moves a time offset (seconds from currentTime) to the next candidate for verifyResponse. The
     * offset is cut into whole steps of 36 s, or 3600 s in hourly mode. It is then shifted by
     * range*(step+1) steps toward the opposite sign, with range 100 or 24. Hourly example: 7200 is
     * 2 steps, 2 - 24 = -22 steps, which is -79200 seconds. stepSeconds is nonzero only with the
     * date-time bit set, which verifyResponse requires before calling.
     */
    private static long adjustTimeStep(long features, int step, long offset) {
        int dateTime = (features & 0x200L) == 512L ? 1 : 0;
        int hourly = (features & 0x8000L) == 32768L ? 1 : 0;

        int stepSeconds = (dateTime == 0) ? 0 : hourly != 0 ? 3600 : 36;

        int range = dateTime == 0 ? 0 : hourly != 0 ? 24 : 100;

        long steps = (offset / stepSeconds);
        return (steps > 0L ? steps - range * (step + 1) : steps + range * (step + 1)) * stepSeconds;
    }

    /**
     * Reads four bytes from firstPos as a big-endian value; verifyResponse uses it for the last
     * verified time in dynamicVector[26..29].
     */
    private static long readUInt32(byte[] bytes, int firstPos) {
        long l = 0L;
        for (int j = 3; j >= 0; j--) {
            l += ((bytes[firstPos + j] & 0xFF) << (0x8 * (3 - j)));
        }
        return l;
    }

    /**
     * Estimates the time a response was made, from the time digits embedded in it, in the same
     * units as currentTime. In date-time mode it decodes six hex characters, undoes permuteBytes
     * with substituteBytes and reads the third byte as BCD. That step number (hour, or hundredths
     * of an hour) is compared with the clock, wrapped to within half a range and scaled by the
     * step length. Format 2 without the time-digit flag carries no time, so the result is 0.
     */
    private long computeTimeOffset(byte[] staticVector, String response, long currentTime) {

        byte[] timeBytes;

        byte responseFormat = staticVector[39];

        int responseLength = staticVector[36] & 0xf;
        int rhcLength = (staticVector[36] & 0xf0) >> 4;

        long features = VDS_Utils.readCounter(staticVector, (byte) 1);

        boolean timeDigitFlag = (0x8000000L & features) == 134217728L;
        boolean dateTimeMode = (0x200L & features) == 512L;
        boolean hourlyMode = (0x8000L & features) == 32768L;

        long result;

        if ( (responseFormat == (byte) 2) && !timeDigitFlag ) {
            result = 0L;
        } else {

            int stepSeconds;
            int currentTimeValue;
            int tokenTimeValue;
            int range;

            if (!dateTimeMode) {
                currentTimeValue = 0x0;
                tokenTimeValue = 0x0;
                range = 0x0;
                stepSeconds = 0x0;
            } else {

                stepSeconds = hourlyMode ? 3600 : 36;
                range = hourlyMode ? 24 : 100;

                // Picks where the six time characters start. When responseLength + rhcLength
                // exceeds 14, the response length is taken as 8; otherwise the rhc length is taken
                // as 6. For lengths 6 and 2 the sum is 8, so start = 6 - 6 = 0 and the first six
                // characters are used.
                if (responseLength + rhcLength > 14) {
                    responseLength = 8;
                } else {
                    rhcLength = 6;
                }
                int start = responseLength - rhcLength;

                String time = response.substring(start, start + 6);

                timeBytes = VDS_Utils.hexToBytes(time);

                int status = substituteBytes(timeBytes);

                if (status < 0) {
                    return status - 20000;
                }

                // The third decoded byte is BCD: 0x47 gives 4*10 + 7 = 47.
                tokenTimeValue = (timeBytes[2] & 0xff) / 16 * 10 + (timeBytes[2] & 0xff) % 16;

                Calendar localCalendar = Calendar.getInstance();
                localCalendar.setTime(new Date(VDS_Utils.secondsSince(currentTime) * 1000L));
                // Uses the same scale runAlgorithm writes: the hour of day, or (minute*60 +
                // second)/36, which runs 0..99 within an hour. For example, 30 min 0 s gives 50.
                currentTimeValue = hourlyMode ? localCalendar.get(Calendar.HOUR_OF_DAY)
                        : (localCalendar.get(Calendar.MINUTE) * 60 + localCalendar.get(Calendar.SECOND)) / 36;

            }

            long difference = currentTimeValue - tokenTimeValue;

            // Wraps the difference so a step across the day or hour boundary is treated as near.
            // With range 24, clock 1 and token 23, the difference is -22; that is at most -12, so
            // it becomes 2.
            if (difference >= range / 2) {
                difference -= range;
            }
            if (difference <= - range / 2) {
                difference += range;
            }

            // Outside date-time mode both step values and stepSeconds are 0, so the result is
            // currentTime itself.
            result = difference * stepSeconds + currentTime;
        }

        return result;
    }

    /**
     * Computes a response for mode 1 or 2; mode 2 reads the second feature word and shifted
     * offsets in both vectors. It unwraps the stored key with dynamicVectorKey and builds an
     * 8-byte block from date, counter or elapsed time. Challenge fields are mixed in with
     * encryption, then the block may be re-encrypted and folded. Finally it is rendered in the
     * configured format and split into response and rhc. In event mode the incremented counters
     * are written back into dynamicVector. Failures return an output object carrying a negative
     * code.
     */
    private DigipassOutput runAlgorithm(byte mode, byte[] staticVector, byte[] dynamicVector,
                                        byte[] dynamicVectorKey, byte[] dataFields, long timeValue) {

        DigipassOutput digipassOutput;

        int inputStatus = checkInputs(staticVector, dynamicVector, dynamicVectorKey);

        if (inputStatus != 0) {
            digipassOutput = new DigipassOutput(inputStatus);
            return digipassOutput;
        }

        short dataFieldIndex = 1;

        // 16 bytes although most steps use the first 8: the HMAC path writes 10 bytes, and
        // date-time format 2 reads bytes 2..9.
        byte[] byteArray_cleartext = new byte[4 * 4];

        long features = VDS_Utils.readCounter(staticVector, mode);
        // Feature word fields as read here: bits 18-19 give the challenge packing mode 0..3, bits
        // 4-7 the pad nibble, and bits 0-3 the time shift; single-bit flags follow.
        long dataFieldMode = (features & 0xC0000L) >> 18;

        long padNibble = (features & 0xF0L) >> 4;
        long timeShift = features & 0xFL;

        long primaryFieldMask = features & 0x20000L;
        long secondaryFieldMask = features & 0x10000L;
        long foldMask = features & 0x800L;

        boolean useDateLow = (features & 0x1000L) == 4096L;

        boolean useDateHigh = (features & 0x4000L) == 16384L;

        // elapsedTimeMode and hourlyMode test the same bit, 0x8000. Outside date-time mode it
        // selects the elapsed-time counter; inside, it selects hourly steps.
        boolean elapsedTimeMode = (features & 0x8000L) == 32768L;
        boolean timeDigitFlag = (features & 0x8000000L) == 134217728L;

        boolean eventMode = (features & 0x2000L) == 8192L;
        boolean separatorFlag = (features & 0x40000000L) == 1073741824L;

        boolean aesMode = (features & 0x800000L) == 8388608L;
        boolean aesRaw = (features & 0x4000000L) == 67108864L;

        boolean dateTimeMode = (features & 0x200L) == 512L;
        boolean extraEncryption = (features & 0x100L) == 256L;
        boolean hourlyMode = (features & 0x8000L) == 32768L;

        boolean shiftedTime = (features & 0x400000L) == 4194304L;

        fillBytes(byteArray_cleartext, (byte) 0);

        int formatOffset = 0;
        int counterOffset = 0;
        int settingsOffset = 0;

        // Mode 2 reads further into both vectors. The format comes from staticVector[49] instead
        // of [39], and the settings from [44..46] instead of [35..37]. The counters come from
        // dynamicVector[42..45] instead of [34..37].
        if (mode == 2) {
            formatOffset = 10;
            counterOffset = 8;
            settingsOffset = 9;
        }

        BlockCipher engine;

        if (aesMode) {
            engine = new AESEngine();
        } else {
            engine = new DESEngine();
        }

        // Both CBC wrappers share one engine, so initialising either one rekeys the engine under
        // the other.
        BufferedBlockCipher cipher = new BufferedBlockCipher(new CBCBlockCipher(engine));
        BufferedBlockCipher secondCipher = new BufferedBlockCipher(new CBCBlockCipher(engine));

        // In AES mode this is the 16-byte IV and fold buffer. Otherwise it has 20 bytes so the
        // HMAC path can build a 4-byte plus 16-byte key in it.
        byte[] lastEncryptedBlock = new byte[aesMode ? 16 : 20];
        fillBytes(lastEncryptedBlock, (byte) 0);
        byte[] inputBlock = new byte[20];
        fillBytes(inputBlock, (byte) 0);

        byte[] lastBlock = new byte[8];
        fillBytes(lastBlock, (byte) 0);

        int length = 16;
        byte[] dynamicKey = new byte[length];
        byte[] secondKey = new byte[8];
        System.arraycopy(dynamicVector, 10, dynamicKey, 0, dynamicKey.length);
        // Unwraps the stored 16 bytes. For DES without HMAC, bytes 0..7 become the main key and
        // bytes 8..15 the second key of the triple-DES step. For AES or the HMAC path, all 16
        // bytes form the key.
        byte[] keyMaterial = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_DES_DECRYPT, dynamicVectorKey, dynamicKey, null);
        byte[] cipherKey;
        byte[] keyTarget;
        int keyOffset;
        if (!aesMode && !aesRaw) {
            cipherKey = new byte[8];
            System.arraycopy(keyMaterial, 0, cipherKey, 0, 8);
            keyTarget = secondKey;
            keyOffset = 8;
            length = 8;
        } else {
            keyTarget = new byte[16];
            cipherKey = keyTarget;
            keyOffset = 0;
            length = 16;
        }
        System.arraycopy(keyMaterial, keyOffset, keyTarget, 0, length);

        // Response length plus rhc length from the two nibbles of the settings byte, so 0x26 gives
        // 6 + 2 = 8; when both nibbles are 0 the value becomes 16.
        short outputLength = (short) (staticVector[(settingsOffset + 36)] & 0xF);
        outputLength = (short) (outputLength + ((short) ((staticVector[(settingsOffset + 36)] & 0xF0) >> 4)));

        if (outputLength == 0) {
            outputLength = 16;
        }

        // The event counter is stored as two big-endian 16-bit halves, counterA high and counterB
        // low, read as signed shorts.
        short counterA = readUInt16(dynamicVector, (short) (counterOffset + 34));
        short counterB = readUInt16(dynamicVector, (short) (counterOffset + 34 + 2));

        byte responseFormat = staticVector[(formatOffset + 39)];

        // Each flag is a whole configuration byte equal to 1; the HMAC path never takes a check
        // digit.
        boolean tripleDesMode = staticVector[(settingsOffset + 35)] == 1;
        boolean checkDigitMode = (staticVector[(settingsOffset + 37)] == 1) && !aesRaw;

        long elapsedCounter = 0L;

        byte savedTimeByte;

        byte[] dataBlock = new byte[8];
        fillBytes(dataBlock, (byte) 0);

        if (dateTimeMode) {

            // Builds BCD fields: byte 3 is the year minus 1900, byte 4 the month, byte 5 the day,
            // byte 6 the hour on a 24-hour clock, and byte 7 the hundredths of the hour. At
            // 14:30:00 in month 11, byte 4 is 0x11, byte 6 is 0x14, and byte 7 is (30*60)/36 = 50,
            // written 0x50.
            Calendar localCalendar = Calendar.getInstance();
            localCalendar.setTime(new Date(VDS_Utils.secondsSince(timeValue) * 1000L));

            // AM_PM is 1 after noon, and HOUR then runs 0..11, so adding 12 gives the 24-hour
            // value.
            int calendarHour = localCalendar.get(Calendar.AM_PM) == 1 ? localCalendar.get(Calendar.HOUR) + 12 : localCalendar.get(Calendar.HOUR);
            int calendarYear = localCalendar.get(Calendar.YEAR) - 1900;
            int calendarMonth = localCalendar.get(Calendar.MONTH) + 1;
            int calendarDay = localCalendar.get(Calendar.DAY_OF_MONTH);
            int k = (localCalendar.get(Calendar.MINUTE) * 60 + localCalendar.get(Calendar.SECOND)) / 36;

            dataBlock[3] = (byte) (calendarYear / 10 * 16 + calendarYear % 10);
            dataBlock[4] = (byte) (calendarMonth / 10 * 16 + calendarMonth % 10);
            dataBlock[5] = (byte) (calendarDay / 10 * 16 + calendarDay % 10);
            dataBlock[6] = (byte) (calendarHour / 10 * 16 + calendarHour % 10);
            dataBlock[7] = (byte) (k / 10 * 16 + k % 10);

            // useDateHigh copies bytes 0..3, of which only byte 3 (the year) is set; useDateLow
            // copies month, day, hour and time step.
            if (useDateHigh) {
                System.arraycopy(dataBlock, 0, byteArray_cleartext, 0, 4);
            }
            if (useDateLow) {
                System.arraycopy(dataBlock, 4, byteArray_cleartext, 4, 4);
            }

            // Hourly mode replaces the time-step byte with the hour, so the block changes once an
            // hour instead of every 36 seconds.
            if (hourlyMode) {
                byteArray_cleartext[7] = byteArray_cleartext[6];
            }

            // Kept for the output stage, which writes it into byte 6 before permuteBytes;
            // computeTimeOffset reads it back from the response.
            savedTimeByte = byteArray_cleartext[7];

        } else {

            if (eventMode) {

                // Increments the 32-bit counter before use. When the low half is 0xFFFF (-1 as a
                // short), the high half takes the carry, so 0x0001:FFFF becomes 0x0002:0000.
                if (counterB == -1) {
                    counterA = (short) (counterA + 1);
                }

                counterB = (short) (counterB + 1);
                writeUInt16(byteArray_cleartext, (short) 0, counterA);
                writeUInt16(byteArray_cleartext, (short) 2, counterB);
            }

            if (elapsedTimeMode) {

                // Seconds from timeValue to now; generate and validateAndGenerate pass 0, so the
                // count then runs from the Unix epoch.
                long elapsedSeconds = System.currentTimeMillis() / 1000L - timeValue;

                int shift = 0;
                // The HMAC path XORs the counter into bytes 0..3 and shifts by the low three bits
                // of timeShift plus 3. When timeShift is above 7, it first divides by 15 and
                // shifts by just those bits. timeShift 2 gives 32-second steps, and timeShift 9
                // gives 15*2 = 30 seconds. Other modes shift by timeShift + 3 and use bytes 4..7.
                if (aesRaw) {

                    if (timeShift > 7L) {
                        elapsedSeconds = elapsedSeconds / 15L;
                        shift = (int) (4L + timeShift % 8L - 4L);
                    } else {
                        shift = (int) (4L + timeShift % 8L - 4L + 3L);
                    }

                    elapsedCounter = elapsedSeconds >> shift;

                    byteArray_cleartext[0] = (byte) (byteArray_cleartext[0] ^ (elapsedCounter >> 24 & 0xFFL));
                    byteArray_cleartext[1] = (byte) (byteArray_cleartext[1] ^ (elapsedCounter >> 16 & 0xFFL));
                    byteArray_cleartext[2] = (byte) (byteArray_cleartext[2] ^ (elapsedCounter >> 8 & 0xFFL));
                    byteArray_cleartext[3] = (byte) (byteArray_cleartext[3] ^ (0xFFL & elapsedCounter));

                } else {

                    elapsedCounter = elapsedSeconds >> (int) (4L + timeShift - 4L + 3L);

                    byteArray_cleartext[4] = (byte) (byteArray_cleartext[4] ^ (elapsedCounter >> 24 & 0xFFL));
                    byteArray_cleartext[5] = (byte) (byteArray_cleartext[5] ^ (elapsedCounter >> 16 & 0xFFL));
                    byteArray_cleartext[6] = (byte) (byteArray_cleartext[6] ^ (elapsedCounter >> 8 & 0xFFL));
                    byteArray_cleartext[7] = (byte) (byteArray_cleartext[7] ^ (0xFFL & elapsedCounter));
                }
            }

            savedTimeByte = 0;
        }

        // Challenge fields are used when either field bit is set; otherwise the block is encrypted
        // once in the final else-branch.
        if ((secondaryFieldMask > 0L) | (primaryFieldMask > 0L)) {

            byte[] lastDataBlock = new byte[16];

            // A null list is replaced by zeros, so dataFields[0] is 0 and the block is encrypted
            // with no challenge mixed in.
            if (dataFields == null) {
                dataFields = new byte[138];
                for (int i = 0; i < 138; i++) {
                    dataFields[i] = 0;
                }

            } else {

                // Letters are allowed when the shifted-time flag is set or the packing mode takes
                // characters (modes 1 and 2); this call also upper-cases the caller's fields.
                int res = validateAlphanumeric(dataFields, (shiftedTime || (dataFieldMode == 1L) || (dataFieldMode == 2L)));

                if (res != 0) {
                    return new DigipassOutput(res);
                }
            }

            int fieldCount = countFields(dataFields);
            // A field count of 0 encrypts the block once without packing anything into it.
            if (dataFields[0] == 0) {

                if (aesMode) {

                    // Runs once, for offset 0; inputBlock is the 8 block bytes written twice to
                    // fill an AES block.
                    for (short j = 0; j < 8; j += 8) {

                        for (int k = 0; k < 16; k++) {
                            inputBlock[k] = byteArray_cleartext[(k % 8 + j)];
                        }

                        BufferedBlockCipher activeCipher;
                        if (j == 0) {

                            cipher.init(true, new ParametersWithIV(new KeyParameter(cipherKey), lastEncryptedBlock));
                            activeCipher = cipher;
                        } else {

                            secondCipher.init(true, new ParametersWithIV(new KeyParameter(cipherKey), lastEncryptedBlock));
                            activeCipher = secondCipher;
                        }

                        byte[] encryptedBlock = new byte[activeCipher.getOutputSize(16)];
                        int outLength = cipher.processBytes(inputBlock, 0, 16, encryptedBlock, 0);
                        try {
                            cipher.doFinal(encryptedBlock, outLength);
                        } catch (InvalidCipherTextException e) {
                            return new DigipassOutput(-199);
                        }

                        // Folds the 16-byte ciphertext by XORing byte k with byte k+8. The 8-byte
                        // result is stored twice, serving both as the next AES IV and as the new
                        // block.
                        fillBytes(lastEncryptedBlock, (byte) 0);
                        for (int k = 0; k < 8; k++) {
                            lastEncryptedBlock[k] = (byte) (encryptedBlock[k] ^ encryptedBlock[(k + 8)]);
                            lastEncryptedBlock[(k + 8)] = lastEncryptedBlock[k];
                        }
                    }

                    System.arraycopy(lastEncryptedBlock, 0, byteArray_cleartext, 0, 8);
                } else {

                    // Given only a key, Bouncy Castle's CBC mode starts from a zero IV, so one
                    // 8-byte block is encrypted as by the bare engine.
                    cipher.init(true, new KeyParameter(cipherKey));
                    byte[] encryptedBlock = new byte[cipher.getOutputSize(8)];
                    int outLength = cipher.processBytes(byteArray_cleartext, 0, 8, encryptedBlock, 0);
                    try {
                        cipher.doFinal(encryptedBlock, outLength);
                    } catch (InvalidCipherTextException e) {
                        return new DigipassOutput(-199);
                    }

                    System.arraycopy(encryptedBlock, 0, byteArray_cleartext, 0, 8);
                }
            } else {

                // Each field is packed into lastDataBlock, XORed into the block and encrypted,
                // chaining every field through the previous ciphertext; dataFieldIndex moves from
                // one length byte to the next.
                for (short j = 0; j < fieldCount; j++) {

                    short k;

                    for (k = 0; k < 16; k++) {
                        lastDataBlock[k] = 0;
                    }

                    switch ((int) dataFieldMode) {

                        case 0: // hexadecimal characters packed as nibbles, padded at the end

                            // Even positions fill the high nibble and odd positions the low
                            // nibble; letters subtract 55, so 'A' gives 10. Field "1A" with pad
                            // nibble 0xF gives byte 0 = 0x1A and bytes 1..7 = 0xFF.
                            for (k = 0; k < dataFields[dataFieldIndex]; k++) {

                                if ((k & 0x1) > 0) {

                                    byte nibble;
                                    if (dataFields[(dataFieldIndex + k + 1)] > 57) {
                                        nibble = (byte) (dataFields[(dataFieldIndex + k + 1)] - 55);
                                    } else {
                                        nibble = (byte) (dataFields[(dataFieldIndex + k + 1)] - 48);
                                    }
                                    lastDataBlock[k >> 1] = ((byte) (lastDataBlock[k >> 1] ^ nibble));
                                } else {

                                    byte nibble;
                                    if (dataFields[(dataFieldIndex + k + 1)] > 57) {
                                        nibble = (byte) (dataFields[(dataFieldIndex + k + 1)] - 55);
                                    } else {
                                        nibble = (byte) (dataFields[(dataFieldIndex + k + 1)] - 48);
                                    }
                                    lastDataBlock[k >> 1] = ((byte) (lastDataBlock[k >> 1] ^ (byte) (nibble << 4)));
                                }
                            }

                            // Pads from the field length up to 16 nibbles; a 16-character field
                            // gets no padding.
                            for (k = dataFields[dataFieldIndex]; k < 16; k++) {
                                if ((k & 0x1) > 0) {
                                    lastDataBlock[k >> 1] = ((byte) (lastDataBlock[k >> 1] ^ (byte) padNibble));
                                } else {
                                    lastDataBlock[k >> 1] = ((byte) (lastDataBlock[k >> 1] ^ (byte) (padNibble << 4)));
                                }
                            }
                            break;

                        case 1: // characters masked to six bits, padded with the pad nibble

                            // Keeps the low six bits of each character, so 'A' (0x41) gives 0x01
                            // and '5' (0x35) stays 0x35; at most 8 characters are taken.
                            for (k = 0; k < dataFields[dataFieldIndex]; k++) {
                                lastDataBlock[k] = ((byte) (lastDataBlock[k] ^ (byte) (dataFields[(dataFieldIndex + k + 1)] & 0x3F)));

                                if (k == 7) {
                                    break;
                                }
                            }

                            for (k = dataFields[dataFieldIndex]; k < 8; k++) {
                                // Each pad byte repeats the pad nibble in both halves, so 0xF
                                // gives 0xFF.
                                lastDataBlock[k] = ((byte) (lastDataBlock[k] ^ (byte) ((byte) (padNibble << 4) | padNibble)));
                            }
                            break;

                        case 2: // characters masked to six bits, padded with 0x30

                            for (k = 0; k < dataFields[dataFieldIndex]; k++) {
                                lastDataBlock[k] = ((byte) (lastDataBlock[k] ^ (byte) (dataFields[(dataFieldIndex + k + 1)] & 0x3F)));

                                if (k == 7) {
                                    break;
                                }
                            }

                            for (k = dataFields[dataFieldIndex]; k < 8; k++) {
                                // Pad bytes here are 0x30 ORed with the pad nibble, so pad nibble
                                // 0 gives the character '0'.
                                lastDataBlock[k] = ((byte) (lastDataBlock[k] ^ (byte) (0x30L | padNibble)));
                            }
                            break;

                        case 3: // hexadecimal characters packed as nibbles, padded at the start

                            // Right-aligns the field: the first 16 - length nibbles are pad and
                            // the characters follow. Field "1A" with pad 0xF gives bytes 0..6 =
                            // 0xFF and byte 7 = 0x1A.
                            for (k = 0; k < 16 - dataFields[dataFieldIndex]; k++) {

                                if ((k & 0x1) > 0) {
                                    lastDataBlock[k >> 1] = ((byte) (lastDataBlock[k >> 1] ^ (byte) padNibble));
                                } else {
                                    lastDataBlock[k >> 1] = ((byte) (padNibble << 4));
                                }
                            }

                            for (k = (short) (16 - dataFields[dataFieldIndex]); k < 16; k++) {

                                if ((k & 0x1) > 0) {
                                    byte nibble;
                                    // Nibble k takes character k - (16 - length), so the last
                                    // character lands in nibble 15.
                                    if (dataFields[(dataFieldIndex + 1 + (dataFields[dataFieldIndex] + k - 16))] > 57) {
                                        nibble = (byte) (dataFields[(dataFieldIndex + 1 + (dataFields[dataFieldIndex] + k - 16))] - 55);
                                    } else {
                                        nibble = (byte) (dataFields[(dataFieldIndex + 1 + (dataFields[dataFieldIndex] + k - 16))] - 48);
                                    }
                                    lastDataBlock[k >> 1] = ((byte) (lastDataBlock[k >> 1] ^ nibble));
                                } else {
                                    byte nibble;
                                    if (dataFields[(dataFieldIndex + 1 + (dataFields[dataFieldIndex] + k - 16))] > 57) {
                                        nibble = (byte) (dataFields[(dataFieldIndex + 1 + (dataFields[dataFieldIndex] + k - 16))] - 55);
                                    } else {
                                        nibble = (byte) (dataFields[(dataFieldIndex + 1 + (dataFields[dataFieldIndex] + k - 16))] - 48);
                                    }
                                    nibble = (byte) (nibble << 4);
                                    lastDataBlock[k >> 1] = nibble;
                                }
                            }
                            break;

                        default:
                            break;
                    }

                    // The primary bit mixes packed bytes 0..3 into block bytes 0..3, and the
                    // secondary bit mixes bytes 4..7 into 4..7; with both set, all 8 bytes are
                    // used.
                    if (primaryFieldMask == 131072L) {
                        byteArray_cleartext[0] = ((byte) (byteArray_cleartext[0] ^ lastDataBlock[0]));
                        byteArray_cleartext[1] = ((byte) (byteArray_cleartext[1] ^ lastDataBlock[1]));
                        byteArray_cleartext[2] = ((byte) (byteArray_cleartext[2] ^ lastDataBlock[2]));
                        byteArray_cleartext[3] = ((byte) (byteArray_cleartext[3] ^ lastDataBlock[3]));
                    }

                    if (secondaryFieldMask == 65536L) {
                        byteArray_cleartext[4] = ((byte) (byteArray_cleartext[4] ^ lastDataBlock[4]));
                        byteArray_cleartext[5] = ((byte) (byteArray_cleartext[5] ^ lastDataBlock[5]));
                        byteArray_cleartext[6] = ((byte) (byteArray_cleartext[6] ^ lastDataBlock[6]));
                        byteArray_cleartext[7] = ((byte) (byteArray_cleartext[7] ^ lastDataBlock[7]));
                    }

                    // Runs once per field. The first field uses cipher and later fields use
                    // secondCipher, each starting from the previous fold as IV.
                    if (aesMode) {

                        for (short blockStart = 0; blockStart < 8; blockStart += 8) {

                            for (k = 0; k < 16; k++) {
                                inputBlock[k] = byteArray_cleartext[(k % 8 + blockStart)];
                            }

                            BufferedBlockCipher activeCipher;

                            if (j == 0) { // first data field

                                cipher.init(true, new ParametersWithIV(new KeyParameter(cipherKey), lastEncryptedBlock));

                                activeCipher = cipher;

                            } else {
                                secondCipher.init(true, new ParametersWithIV(new KeyParameter(cipherKey), lastEncryptedBlock));

                                activeCipher = secondCipher;

                            }

                            byte[] encryptedBlock = new byte[activeCipher.getOutputSize(16)];
                            int outLength = activeCipher.processBytes(inputBlock, 0, 16, encryptedBlock, 0);
                            try {
                                activeCipher.doFinal(encryptedBlock, outLength);
                            } catch (InvalidCipherTextException e) {
                                return new DigipassOutput(-199);
                            }

                            for (k = 0; k < 8; k++) {
                                lastEncryptedBlock[k] = (byte) (encryptedBlock[k] ^ encryptedBlock[(k + 8)]);
                                lastEncryptedBlock[(k + 8)] = lastEncryptedBlock[k];
                            }
                        }

                        System.arraycopy(lastEncryptedBlock, 0, byteArray_cleartext, 0, 8);
                        // Moves past this field's length byte and characters.
                        dataFieldIndex = (short) (dataFieldIndex + (dataFields[dataFieldIndex] + 1));

                    } else {

                        cipher.init(true, new KeyParameter(cipherKey));
                        byte[] encryptedBlock = new byte[cipher.getOutputSize(8)];
                        int outLength = cipher.processBytes(byteArray_cleartext, 0, 8, encryptedBlock, 0);
                        try {
                            cipher.doFinal(encryptedBlock, outLength);
                        } catch (InvalidCipherTextException e) {
                            return new DigipassOutput(-199);
                        }

                        System.arraycopy(encryptedBlock, 0, byteArray_cleartext, 0, 8);

                        dataFieldIndex = (short) (dataFieldIndex + (dataFields[dataFieldIndex] + 1));
                    }

                }

            }

        } else {

            // No-challenge path: AES with folding, the HMAC path, or one DES encryption.
            if (aesMode) {

                for (short blockStart = 0; blockStart < 8; blockStart += 8) {

                    for (int k = 0; k < 16; k++) {

                        inputBlock[k] = byteArray_cleartext[(k % 8 + blockStart)];
                    }

                    BufferedBlockCipher activeCipher;

                    if (blockStart == 0) {

                        cipher.init(true, new ParametersWithIV(new KeyParameter(cipherKey), lastEncryptedBlock));
                        activeCipher = cipher;
                    } else {

                        secondCipher.init(true, new ParametersWithIV(new KeyParameter(cipherKey), lastEncryptedBlock));
                        activeCipher = secondCipher;
                    }

                    byte[] encryptedBlock = new byte[activeCipher.getOutputSize(16)];
                    int outLength = cipher.processBytes(inputBlock, 0, 16, encryptedBlock, 0);
                    try {
                        cipher.doFinal(encryptedBlock, outLength);
                    } catch (InvalidCipherTextException e) {
                        return new DigipassOutput(-199);
                    }

                    fillBytes(lastEncryptedBlock, (byte) 0);
                    for (int k = 0; k < 8; k++) {
                        lastEncryptedBlock[k] = (byte) (encryptedBlock[k] ^ encryptedBlock[(k + 8)]);
                        lastEncryptedBlock[(k + 8)] = lastEncryptedBlock[k];
                    }

                }

                System.arraycopy(lastEncryptedBlock, 0, byteArray_cleartext, 0, 8);
            } else if (aesRaw) {
                // The HMAC message is 8 bytes with block bytes 0..3 (the counter) in its last four
                // bytes. The 20-byte HMAC key is block bytes 4..7 followed by the 16-byte key.
                System.arraycopy(byteArray_cleartext, 0, lastBlock, 8 - 4, 4);

                System.arraycopy(byteArray_cleartext, 4, lastEncryptedBlock, 0, 4);
                System.arraycopy(cipherKey, 0, lastEncryptedBlock, 4, 16);

                byte[] truncated = new byte[20 - 10];
                byte[] macValue = new byte[20];

                SHA1Digest digest = new SHA1Digest();
                HMac mac = new HMac(digest);

                mac.init(new KeyParameter(lastEncryptedBlock));
                mac.update(lastBlock, 0, lastBlock.length);
                mac.doFinal(macValue, 0);
                // HOTP-style dynamic truncation: the low nibble of the last MAC byte picks 4
                // bytes, and their top bit is cleared. For example, offset 6 takes MAC bytes 6..9,
                // and the largest offset 15 still ends at byte 18.
                int macOffset = macValue[19] & 0xF;

                fillBytes(truncated, (byte) 0);

                System.arraycopy(macValue, macOffset, truncated, 4, 4);
                truncated[4] = ((byte) (truncated[4] & 0x7F));

                // The 10 copied bytes put zeros in block bytes 0..3 and 8..9 and the truncated
                // value in 4..7.
                System.arraycopy(truncated, 0, byteArray_cleartext, 0, truncated.length);
            } else {

                cipher.init(true, new KeyParameter(cipherKey));
                byte[] encryptedBlock = new byte[cipher.getOutputSize(8)];
                int outLength = cipher.processBytes(byteArray_cleartext, 0, 8, encryptedBlock, 0);
                try {
                    cipher.doFinal(encryptedBlock, outLength);
                } catch (InvalidCipherTextException e) {
                    return new DigipassOutput(-199);
                }

                System.arraycopy(encryptedBlock, 0, byteArray_cleartext, 0, 8);

            }
        }

        // Decrypts with the second key and encrypts again with the main key; with the earlier
        // encryption this forms encrypt-decrypt-encrypt under two keys.
        if (tripleDesMode && !aesMode && !aesRaw) {
            secondCipher.init(false, new KeyParameter(secondKey));
            byte[] decryptedBlock = new byte[secondCipher.getOutputSize(8)];
            int outLength = secondCipher.processBytes(byteArray_cleartext, 0, 8, decryptedBlock, 0);
            try {
                cipher.doFinal(decryptedBlock, outLength);
            } catch (InvalidCipherTextException e) {
                return new DigipassOutput(-199);
            }

            System.arraycopy(decryptedBlock, 0, byteArray_cleartext, 0, 8);

            cipher.init(true, new KeyParameter(cipherKey));
            byte[] encryptedBlock = new byte[cipher.getOutputSize(8)];
            outLength = cipher.processBytes(byteArray_cleartext, 0, 8, encryptedBlock, 0);
            try {
                cipher.doFinal(encryptedBlock, outLength);
            } catch (InvalidCipherTextException e) {
                return new DigipassOutput(-199);
            }

            System.arraycopy(encryptedBlock, 0, byteArray_cleartext, 0, 8);
        }

        // Without triple DES, the extraEncryption flag encrypts the block a second time under the
        // same key.
        if (!tripleDesMode && !aesMode && !aesRaw && extraEncryption) {
            cipher.init(true, new KeyParameter(cipherKey));
            byte[] encryptedBlock = new byte[cipher.getOutputSize(8)];
            int outLength = cipher.processBytes(byteArray_cleartext, 0, 8, encryptedBlock, 0);
            try {
                cipher.doFinal(encryptedBlock, outLength);
            } catch (InvalidCipherTextException e) {
                return new DigipassOutput(-199);
            }

            System.arraycopy(encryptedBlock, 0, byteArray_cleartext, 0, 8);
        }

        // Folding XORs the second half into the first, so the first four bytes depend on all
        // eight.
        if (foldMask > 0L) {
            byteArray_cleartext[0] = ((byte) (byteArray_cleartext[0] ^ byteArray_cleartext[4]));
            byteArray_cleartext[1] = ((byte) (byteArray_cleartext[1] ^ byteArray_cleartext[5]));
            byteArray_cleartext[2] = ((byte) (byteArray_cleartext[2] ^ byteArray_cleartext[6]));
            byteArray_cleartext[3] = ((byte) (byteArray_cleartext[3] ^ byteArray_cleartext[7]));
        }

        // XORs bytes 0,1 into 2,3 and bytes 6,7 into 4,5 before byte 6 is replaced by the time and
        // bytes 4..6 are permuted.
        if (dateTimeMode) {
            byteArray_cleartext[2] = ((byte) (byteArray_cleartext[2] ^ byteArray_cleartext[0]));
            byteArray_cleartext[3] = ((byte) (byteArray_cleartext[3] ^ byteArray_cleartext[1]));

            byteArray_cleartext[4] = ((byte) (byteArray_cleartext[4] ^ byteArray_cleartext[6]));
            byteArray_cleartext[5] = ((byte) (byteArray_cleartext[5] ^ byteArray_cleartext[7]));
        }

        byte[] clearTextCopy = new byte[16];
        StringBuffer outputString = new StringBuffer("");

        // Reduces each nibble 10..15 by digitAdjust. Outside date-time mode the step is 10, so
        // 0xC7 becomes 0x27 and yields '2','7'. In date-time mode the step is 6, so 0xC7 becomes
        // 0x67. Digit characters are written here only outside date-time mode.
        if (responseFormat == 0) {

            int digitAdjust = 10;
            if (dateTimeMode) {
                digitAdjust = 6;
            }

            for (int k = 0; k < 8; k++) {

                if ((byteArray_cleartext[k] & 0xFF) >= 160) {
                    byteArray_cleartext[k] = ((byte) (byteArray_cleartext[k] - digitAdjust * 16));
                }
                if ((byteArray_cleartext[k] & 0xF) >= 10) {
                    byteArray_cleartext[k] = ((byte) (byteArray_cleartext[k] - digitAdjust));
                }
                if (!dateTimeMode) {
                    clearTextCopy[(k * 2)] = (byte) ((byteArray_cleartext[k] >> 4 & 0xF) + 48);

                    clearTextCopy[(k * 2 + 1)] = (byte) ((byteArray_cleartext[k] & 0xF) + 48);
                }
            }
        } else {

            // Hex and format 2 keep the raw 8 bytes; format 2 renders them with
            // VDS_Utils.formatSerial and drops the first 4 characters.
            System.arraycopy(byteArray_cleartext, 0, clearTextCopy, 0, 8);

            if (responseFormat == 2) {
                outputString.append(VDS_Utils.formatSerial(clearTextCopy));
                outputString.delete(0, 4);
            }
        }

        // Writes the saved time byte into byte 6 and scrambles bytes 4..6 with permuteBytes; for
        // formats 1 and 0 the output nibbles are then rebuilt from this block. Format 2 first
        // shifts bytes 2..9 down by two places.
        if (dateTimeMode) {

            if (responseFormat == 2) {
                System.arraycopy(byteArray_cleartext, 2, byteArray_cleartext, 0, 8);
            }

            byteArray_cleartext[6] = savedTimeByte;

            permuteBytes(byteArray_cleartext);

            if (responseFormat == 1) {
                for (int k = 0; k < 8; k++) {
                    // Each clearTextCopy byte now holds a single nibble 0..15, printed later as
                    // one character because date-time mode skips zero padding.
                    clearTextCopy[(k * 2)] = (byte) (byteArray_cleartext[k] >> (byte) 4 & (byte) 0xF);
                    clearTextCopy[(k * 2 + 1)] = (byte) (byteArray_cleartext[k] & (byte) 0xF);
                }
            }

            if (responseFormat == 0) {
                for (int k = 0; k < 8; k++) {

                    clearTextCopy[(k * 2)] = ((byte) ((byteArray_cleartext[k] >> 4 & 0xF) + 48));
                    clearTextCopy[(k * 2 + 1)] = ((byte) ((byteArray_cleartext[k] & 0xF) + 48));
                }
            }
        }

        // Replaces one output position with the counter digit: the second hex nibble, the second
        // decimal character, or, for format 2 with the separator flag, the second character. The
        // counters are then saved into the vector passed in; verifyResponse passes a copy.
        if (eventMode) {

            byte counterDigit = digitChecksum(counterA, counterB);

            if (responseFormat == 1) {
                clearTextCopy[0] = ((byte) ((clearTextCopy[0] & 0xF0) + counterDigit));
            }

            if (responseFormat == 0) {
                clearTextCopy[1] = (byte) (counterDigit + 48);
            }

            if ((responseFormat == 2) && (separatorFlag)) {
                outputString.setCharAt(1, Integer.toString(counterDigit).charAt(0));
            }

            writeUInt16(dynamicVector, (short) (counterOffset + 34), counterA);
            writeUInt16(dynamicVector, (short) (counterOffset + 34 + 2), counterB);
        }

        // Puts the last decimal digit of the time counter in the first output position, so counter
        // 123457 gives 7.
        if (elapsedTimeMode) {

            if (responseFormat == 1) {
                clearTextCopy[0] = ((byte) ((byte) (clearTextCopy[0] & 0xF) + ((byte) (elapsedCounter % 10L) << 4)));
            }

            if (responseFormat == 0) {
                clearTextCopy[0] = ((byte) ((byte) (elapsedCounter % 10L) + 48));
            }

            if ((responseFormat == 2) && (timeDigitFlag)) {
                outputString.setCharAt(0, Long.toString(elapsedCounter % 10L).charAt(0));
            }
        }


        // Adds a check character over the first outputLength characters: decimal for format 0, hex
        // for format 1. It goes into the position just after them, and outputLength then counts
        // it. For outputLength 6 in hex format, the check goes into the high nibble of byte 3, the
        // seventh nibble.
        if (checkDigitMode) {

            byte[] checkInput = new byte[(outputLength * 2)];

            if (responseFormat == 1) {
                checkInput = VDS_Utils.expandNibbles(clearTextCopy, (short) 8);
            }

            if (responseFormat == 0) {
                checkInput = new byte[clearTextCopy.length];
                System.arraycopy(clearTextCopy, 0, checkInput, 0, clearTextCopy.length);
            }

            byte checkChar = computeCheckChar(responseFormat == 0, checkInput, (short) 0, outputLength);
            if (checkChar != -1) {

                if (responseFormat == 1) {
                    checkChar = VDS_Utils.hexCharToNibble(checkChar);

                    if (outputLength % 2 == 0) {
                        clearTextCopy[(outputLength / 2)] = ((byte) ((clearTextCopy[(outputLength / 2)] & 0xF) | checkChar << 4));
                    } else {
                        clearTextCopy[(outputLength / 2)] = ((byte) ((clearTextCopy[(outputLength / 2)] & 0xF0) | checkChar));
                    }
                }

                if (responseFormat == 0) {
                    clearTextCopy[outputLength] = checkChar;
                }
                outputLength = (short) (outputLength + 1);
            }
        }

        String formattedOutput = "";

        // The same two nibbles that gave outputLength, with the response length taken as 16 when
        // 0.
        int responseLength = staticVector[(settingsOffset + 36)] & 0xF;
        if (responseLength == 0) {
            responseLength = 16;
        }

        int rhcLength = (staticVector[(settingsOffset + 36)] & 0xF0) >> 4;

        // Outside date-time mode, each byte prints as two upper-case hex digits and the first
        // outputLength characters are kept. In date-time mode each byte prints one digit, and when
        // the lengths sum below 14 the window ending at character 14 is kept.
        if (responseFormat == 1) {

            logDebugDump(" IN run_algos() - Hexa Format => bOut= ", clearTextCopy, (short) 3);

            for (int k = 0; k < clearTextCopy.length; k++) {

                String str = Integer.toHexString(clearTextCopy[k] & 0xFF);
                if ((!dateTimeMode) && (str.length() == 1)) {
                    str = "0" + str;
                }

                formattedOutput += str.toUpperCase();
            }

            if (dateTimeMode) {

                if (responseLength + rhcLength < 14) {
                    formattedOutput = formattedOutput.substring(14 - outputLength, 14);
                }

            } else {

                formattedOutput = formattedOutput.substring(0, outputLength);
            }

        }

        if (responseFormat == 0) {

            // Decimal output uses the same windows, reading ASCII digits straight from
            // clearTextCopy.
            if (dateTimeMode) {

                if (responseLength + rhcLength < 14) {
                    formattedOutput = new String(clearTextCopy, 14 - outputLength, outputLength);
                }

            } else {
                formattedOutput = new String(clearTextCopy, 0, outputLength);
            }
        }

        String response;
        String rhc;

        // Without either flag, the last responseLength + rhcLength characters are kept, rhc first
        // and then the response. With a flag the first characters are kept instead: rhc then
        // response in date-time mode, and response then rhc otherwise.
        if (responseFormat == 2) {

            if (!timeDigitFlag && !separatorFlag) {

                outputString.delete(0, outputString.length() - (responseLength + rhcLength));

                if (responseLength > 0) {
                    response = outputString.toString().substring(rhcLength, responseLength + rhcLength);
                } else {
                    response = outputString.toString();
                }

                rhc = rhcLength > 0 ? outputString.toString().substring(0, rhcLength) : "";

            } else {

                outputString.delete(responseLength + rhcLength, outputString.length());

                if (dateTimeMode) {

                    if (responseLength > 0) {
                        response = outputString.toString().substring(rhcLength, responseLength + rhcLength);
                    } else {
                        response = outputString.toString();
                    }

                    rhc = rhcLength > 0 ? outputString.toString().substring(0, rhcLength) : "";

                } else {

                    if (responseLength > 0) {
                        response = outputString.toString().substring(0, responseLength);
                    } else {
                        response = outputString.toString();
                    }

                    rhc = rhcLength > 0
                            ? outputString.toString().substring(responseLength, responseLength + rhcLength) : "";
                }
            }


            // The check digit is computed over the response alone and appended to it.
            if (checkDigitMode) {
                response = appendCheckDigit(response);
            }

        } else if (dateTimeMode) {

            // In date-time mode the rhc precedes the response; the response slice takes one
            // character more when a check digit was added.
            if (responseLength > 0) {
                response = formattedOutput.substring(rhcLength, (checkDigitMode ? 1 : 0) + (rhcLength + responseLength));
            } else {
                response = formattedOutput;
            }

            rhc = rhcLength > 0 ? formattedOutput.substring(0, rhcLength) : "";

        } else {

            if (responseLength > 0) {
                response = formattedOutput.substring(0, (checkDigitMode ? 1 : 0) + responseLength);
            } else {
                response = formattedOutput;
            }

            rhc = rhcLength > 0 ? formattedOutput.substring(responseLength, responseLength + rhcLength) : "";
        }

        digipassOutput = new DigipassOutput(response, rhc);

        return digipassOutput;
    }

    /**
     * Big-endian read into a signed short, so 0xFFFF becomes -1, the value event mode tests for
     * its carry.
     */
    private static short readUInt16(byte[] bytes, short offset) {
        short high = (short) (bytes[offset] & 0xFF);
        return (short) (high << 8 | (short) (bytes[(offset + 1)] & 0xFF));
    }

    /**
     * Prints only for level 1 or lower. runAlgorithm and activateWithLabel pass 3 and 4 and print
     * nothing, while handlePinError passes 1. Bytes are shown as 0..255.
     */
    private static void logDebugDump(String message, byte[] data, short level) {
        if (level > 1) {
            return;
        }
        if (data != null) {
            int n = data.length;

            System.out.println(message + " (lng = " + n + ")= ");

            for (int i = 0; i < data.length; i++) {

                int k = data[i] & 0xFF;

                System.out.print(" [" + i + "]=" + k);
            }
        } else {
            System.out.println(message);
        }

        System.out.println();
    }

    /**
     * Writes counter values from an encoded string into dynamicVector. The last character must be
     * the hex check character of the rest; otherwise nothing is written. Leading single-digit
     * lengths are followed by the hex digits they measure. Any exception is swallowed, so a
     * malformed string can leave earlier parts already written.
     */
    private void parseEncodedFields(String encodedFields, byte[] staticVector, byte[] dynamicVector) {
        try {
            if (!isValidCheckDigit(encodedFields)) {
                return;
            }

            String format = encodedFields.substring(0, encodedFields.length() - 1);

            int len = format.length();

            // Finds how many leading characters are lengths: each digit read shrinks len by its
            // part's length until the index reaches len. For "25ABCDEFG", len goes 9, 7, 2, so the
            // lengths are "25" and the data "ABCDEFG", split into "AB" and "CDEFG".
            for (int k = 0; k < len; k++) {
                len -= Integer.parseInt("" + format.charAt(k));
            }
            String lenPartStr = format.substring(0, len);
            String intPartStr = format.substring(len);
            long features = VDS_Utils.readCounter(staticVector, (byte) 1);
            boolean eventMode = (features & 0x2000L) == 8192L;

            int position = 0;

            for (int k = 0; k < lenPartStr.length(); k++) {
                String part;
                // Lengths are parsed in base 16 here but in base 10 above; both agree for 0..9.
                int partLength = Integer.parseInt("" + lenPartStr.charAt(k), 16);

                part = intPartStr.substring(position, partLength + position);

                position += partLength;

                // The first part goes to dynamicVector[42] outside event mode and to [34] in event
                // mode. The second part always goes to [42], and later parts to [34]. Parts are
                // left-padded to 8 hex digits, so "AB" becomes "000000AB".
                int offset = (k == 0 && !eventMode) || k == 1 ? 8 : 0;
                for (; part.length() < 8;) {
                    part = "0" + part;
                }
                byte[] tmp = VDS_Utils.hexToBytes(part);
                offset += 34;

                System.arraycopy(tmp, 0, dynamicVector, offset, tmp.length);
            }

        } catch (Exception e) {
        }
    }

    private static void fillBytes(byte[] bytes, byte value) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = value;
        }
    }

    /**
     * Big-endian store of a short; the cast keeps only the low 8 bits of each shifted value.
     */
    private static void writeUInt16(byte[] bytes, short offset, short value) {
        bytes[offset] = (byte) (value >>> 8);
        bytes[(offset + 1)] = (byte) value;
    }

    /**
     * Turns a 20-character code part into an 8-byte key candidate. The 10 serial bytes are folded
     * into 8: the first three unchanged, then the sums 3+4, 5+6 and 7+8, then bytes 8 and 9. That
     * block goes with the static key into the 3DES call. The decrypt path accepts the result only
     * if every byte already has odd parity. The encrypt path forces parity first, so it always
     * passes. result[0] is 8 with the key in result[1..8], or 0 on rejection.
     */
    private static byte[] deriveCheckValue(String codePart, byte[] serialBytes, byte[] staticKey, boolean setParity) {
        byte[] result = new byte[9];
        byte[] parityCopy = new byte[8];
        result[0] = 0;

        byte[] serialBlock = new byte[8];
        for (int k = 0; k < 3; k++) {
            serialBlock[k] = serialBytes[k];
        }

        serialBlock[3] = ((byte) (serialBytes[3] + serialBytes[4]));
        serialBlock[4] = ((byte) (serialBytes[5] + serialBytes[6]));
        serialBlock[5] = ((byte) (serialBytes[7] + serialBytes[8]));
        serialBlock[6] = serialBytes[8];
        serialBlock[7] = serialBytes[9];

        byte[] codeBytes = VDS_Utils.toEightHexBytes(codePart);
        byte[] decoded;
        if (setParity) {
            decoded = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_3DES_ENCRYPT, staticKey, codeBytes, serialBlock);

            DESParameters.setOddParity(decoded);
        } else {
            decoded = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_3DES_DECRYPT, staticKey, codeBytes, serialBlock);
        }

        System.arraycopy(decoded, 0, parityCopy, 0, 8);

        DESParameters.setOddParity(parityCopy);

        // decoded is the 8-byte block; it passes only if it already has odd parity
        if (Arrays.equals(parityCopy, decoded)) {
            result[0] = 8;
            System.arraycopy(decoded, 0, result, 1, result[0]);
        }
        return result;
    }

    /**
     * Reverse table lookup: returns the first index whose entry equals the unsigned byte, or -9
     * when none does.
     */
    private static byte lookupSubstitution(byte value) {
        for (int k = 0; k < SUBSTITUTION_TABLE.length; k++) {
            if (SUBSTITUTION_TABLE[k] == (value & 0xFF)) {
                return (byte) k;
            }
        }
        return -9;
    }

    /**
     * Checks in this order: a null or empty response, then the configured length against 4..16
     * (4..20 for format 2 without flags), then the date-time length limits. Next, the actual
     * length must equal the configured length exactly. Last comes the character type: digits for
     * formats 0 and 2, hex for format 1, and any other format is rejected. The configured length
     * is used raw, so 0 fails the range test.
     */
    private static int validateResponse(String response, byte[] staticVector) {

        long features = VDS_Utils.readCounter(staticVector, (byte) 1);

        int responseLength = staticVector[36] & 0xF;
        int rhcLength = (staticVector[36] & 0xF0) >> 4;

        byte responseFormat = staticVector[39];

        boolean timeDigitFlag = (features & 0x8000000L) == 134217728L;
        boolean separatorFlag = (features & 0x40000000L) == 1073741824L;
        boolean dateTimeMode = (features & 0x200L) == 512L;

        int maxResponseLength = (responseFormat != 2) || (timeDigitFlag) || (separatorFlag) ? 16 : 20;

        if ((response == null) || ("".compareTo(response) == 0)) {
            return -51;
        }
        if ((responseLength < 4) || (responseLength > maxResponseLength)) {
            return -40;
        }

        if ((dateTimeMode) && (responseLength < 6)) {
            return -46;
        }
        if ((dateTimeMode) && (rhcLength > 8)) {
            return -47;
        }

        if (response.length() > responseLength) {
            return -48;
        }
        if (response.length() < responseLength) {
            return -49;
        }

        if ((responseFormat == 0) || (responseFormat == 2)) {

            if (!VDS_Utils.isNumeric(response)) {
                return -205;
            }

        } else if (responseFormat == 1) {

            if (!VDS_Utils.isHexString(response)) {
                return -206;
            }

        } else {
            return -207;
        }

        return 0;
    }

    /**
     * computeCheckChar returns an ASCII digit, and subtracting 48 gives the int that is
     * concatenated, so "12" becomes "123".
     */
    private String appendCheckDigit(String value) {
        byte[] bytes = value.getBytes();
        byte checkChar = computeCheckChar(true, bytes, (short) 0, (short) bytes.length);

        return value + (checkChar - 48);
    }

    /**
     * Zeroes bytes 0..1 (marker and status), 10..25 (the wrapped key), 38..41, and 46 to the end,
     * which includes the PIN check value and error counters. Bytes 2..9 (serial and tries) and
     * 26..37 (last verified time and mode-1 counters) and 42..45 survive.
     */
    private static void clearSensitiveRanges(byte[] bytes) {

        for (int i = 0; i < 2; i++) {
            bytes[i] = 0;
        }

        for (int i = 10; i < 26; i++) {
            bytes[i] = 0;
        }

        for (int i = 38; i < 42; i++) {
            bytes[i] = 0;
        }

        for (int i = 46; i < bytes.length; i++) {
            bytes[i] = 0;
        }

    }

    /**
     * Derives the 16-byte PIN key. The PIN digits, the 10 serial bytes and a 16-byte salt are
     * hashed with digestBytes, then rehashed until there are (staticVector[29] & 0xF) + 1 rounds,
     * and the first 16 bytes are kept; low nibble 3 means 4 rounds. When dynamicVector[0] is 56,
     * the stored key is also unwrapped with a PIN-based 3DES key and rewrapped under the new key.
     */
    private static byte[] deriveKey(byte[] pin, byte[] staticVector, byte[] dynamicVector) {
        // salt appended to the hashed input
        byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        // Holds pin[0] digits, 3 + 7 = 10 serial bytes (the 0xA) and the salt.
        byte[] hashInput = new byte[pin[0] + 0xA + salt.length];
        int j = pin[0];
        System.arraycopy(pin, 1, hashInput, 0, j);

        System.arraycopy(staticVector, 2, hashInput, j, 3);
        j += 3;

        System.arraycopy(dynamicVector, 2, hashInput, j, 7);
        j += 7;

        System.arraycopy(salt, 0, hashInput, j, salt.length);

        int rounds = staticVector[29] & 0xF;
        for (int m = 0; m < rounds + 1; m++) {
            hashInput = VDS_Crypto.digestBytes(hashInput, VDS_Crypto.ALGORITHM_5, 32);
        }

        byte[] key = new byte[16];
        System.arraycopy(hashInput, 0, key, 0, key.length);
        if (dynamicVector[0] == 56) {
            byte[] pinBlock = new byte[16];

            String pinText = new String(pin, 1, pin[0]);

            // Doubles the PIN text until it is longer than 10 characters: "1234" becomes
            // "12341234" and then 16 characters. Its first 10 bytes plus dynamicVector[3..8] form
            // a 16-byte block.
            for (int n = 1; n < 8; n++) {
                pinText = pinText + pinText;

                if (pinText.length() > 0x10 - 6) {
                    break;
                }
            }
            System.arraycopy(pinText.getBytes(), 0, pinBlock, 0, 0x10 - 6);
            System.arraycopy(dynamicVector, 3, pinBlock, 0x10 - 6, 6);

            byte[] staticKey = new byte[16];
            System.arraycopy(staticVector, 5, staticKey, 0, 16);
            int cipherRounds = staticVector[29] & 0xF;
            // Encrypts once more than the low nibble of staticVector[29], the same count as the
            // hash rounds, under staticVector[5..20].
            for (int round = 0; round <= cipherRounds; round++) {
                pinBlock = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_3DES_ENCRYPT, staticKey, pinBlock, null);
            }

            byte[] encryptedKey = new byte[16];
            System.arraycopy(dynamicVector, 10, encryptedKey, 0, encryptedKey.length);

            byte[] decryptedKey = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_DES_DECRYPT, pinBlock, encryptedKey, null);

            byte[] reEncryptedKey = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_DES_ENCRYPT, key, decryptedKey, null);

            System.arraycopy(reEncryptedKey, 0, dynamicVector, 10, reEncryptedKey.length);

            // Clearing the marker keeps the conversion from running again on the next call.
            dynamicVector[0] = 0;
        }
        return key;
    }

    /**
     * Counts fields in a length-prefixed list, stopping at a length of 0 or below or once the
     * count reaches dataFields[0]. For {2, 2,'A','B', 1,'7'} it reads lengths at indexes 1 and 4
     * and returns 2. With dataFields[0] == 0 it still counts the first field when that length is
     * positive.
     */
    private static int countFields(byte[] dataFields) {
        int count = 0;
        int i = 0;
        int fieldLength = 0, more = 1;
        while (more != 0) {
            i += fieldLength + 1;
            fieldLength = dataFields[i];
            if (fieldLength > 0) {
                count++;
            }
            if ((fieldLength <= 0) || (count >= dataFields[0])) {
                more = 0;
            }
        }
        return count;
    }

    /**
     * Null checks in the order static vector, dynamic vector, key; then the static vector as hex
     * text goes to validateActivationCode, whose code is returned.
     */
    private static int checkInputs(byte[] staticVector, byte[] dynamicVector, byte[] dynamicVectorKey) {
        if (staticVector == null) {
            return -34;
        }
        if (dynamicVector == null) {
            return -35;
        }
        if (dynamicVectorKey == null) {
            return -36;
        }
        return VDS_Utils.validateActivationCode(VDS_Utils.bytesToHex(staticVector));
    }

    /**
     * Six rounds over bytes 4..6: each byte is replaced by SUBSTITUTION_TABLE[byte], then the
     * three bytes rotate right by one nibble, so 12 34 56 becomes 61 23 45.
     */
    private static int permuteBytes(byte[] bytes) {
        byte[] dataBlock = new byte[2];
        for (int i = 0; i < 6; i++) {
            for (int k = 0; k < 3; k++) {
                dataBlock[0] = ((byte) ((bytes[(k + 4)] & 0xF0) >> 4));
                dataBlock[1] = ((byte) (bytes[(k + 4)] & 0xF));
                bytes[(k + 4)] = ((byte) SUBSTITUTION_TABLE[(dataBlock[0] * 16 + dataBlock[1])]);
            }

            byte lowNibble = (byte) (bytes[6] & 0xF);
            bytes[6] = ((byte) (((bytes[5] & 0xF) << 4) + ((bytes[6] & 0xF0) >> 4)));
            bytes[5] = ((byte) (((bytes[4] & 0xF) << 4) + ((bytes[5] & 0xF0) >> 4)));
            bytes[4] = ((byte) ((lowNibble << 4) + ((bytes[4] & 0xF0) >> 4)));
        }
        return 0;
    }

    /**
     * Reverses permuteBytes on bytes 0..2. Each round rotates left by one nibble (12 34 56 becomes
     * 23 45 61), then maps each byte back through lookupSubstitution. A byte absent from the table
     * becomes -9, and the method returns 0 in every case.
     */
    private static int substituteBytes(byte[] bytes) {

        for (int i = 0; i < 6; i++) {

            byte highNibble = (byte) (bytes[0] & 0xf0);

            bytes[0] = ((byte) (((bytes[0] & 0xf) << 4) + ((bytes[1] & 0xf0) >> 4)));
            bytes[1] = ((byte) (((bytes[1] & 0xf) << 4) + ((bytes[2] & 0xf0) >> 4)));
            bytes[2] = ((byte) (((highNibble & 0xf0) >> 4) + ((bytes[2] & 0xf) << 4)));

            bytes[0] = lookupSubstitution(bytes[0]);
            bytes[1] = lookupSubstitution(bytes[1]);
            bytes[2] = lookupSubstitution(bytes[2]);
        }
        return 0;
    }

    /**
     * The configured activation tries, the low nibble of staticVector[50].
     */
    private static byte getTriesLeft(byte[] staticVector) {
        return (byte) (staticVector[50] & 0xF);
    }

    public int activate(byte[] staticVector, String activationCode, byte[] dynamicVectorKey, byte[] dynamicVector) {
        return activateWithLabel(staticVector, activationCode, dynamicVectorKey, dynamicVector,
                null);
    }

    /**
     * Activates from a 27- or 47-character code; characters 7..26 give the first key half through
     * deriveCheckValue. With triple DES configured for either mode, the second half comes from
     * characters 27..46, or from the first part re-encrypted when hasOptionalPinFlag is false. On
     * success, encoded counters are applied and the 16-byte key is wrapped into
     * dynamicVector[10..25]. The status becomes 1 and the tries are reset.
     */
    public int activateWithLabel(byte[] staticVector, String activationCode, byte[] dynamicVectorKey,
                                 byte[] dynamicVector, String encodedFields) {
        byte[] activationKey = new byte[16];

        byte[] staticKey = new byte[16];

        if ((activationCode.length() != 27) && (activationCode.length() != 47)) {
            return -37;
        }

        String serialNumber = extractSerialNumber(staticVector, dynamicVector);

        if (serialNumber.length() != 10) {
            return -3;
        }

        byte[] serialBytes = serialNumber.getBytes();

        String firstPart = activationCode.substring(7, 7 + 20);

        System.arraycopy(staticVector, 5, staticKey, 0, staticKey.length);

        byte[] checkValue = deriveCheckValue(firstPart, serialBytes,
                staticKey, false);
        if (checkValue[0] == 0) {
            // A failed code returns -1 on first activation (status 0) and -7 otherwise. With tries
            // configured and a nonzero status, each failure spends one try from dynamicVector[9].
            // With none left, reset option 0 wipes the vector, sets status 6 and returns -106; any
            // other option sets status 5.
            int result = dynamicVector[1] == 0 ? -1 : -7;

            if ((getTriesLeft(staticVector) != 0) && (dynamicVector[1] != 0)) {

                if (dynamicVector[9] > 0) {
                    dynamicVector[9] -= 1;

                } else {

                    int resetOption = staticVector[30];

                    if (resetOption == 0) {

                        clearSensitiveRanges(dynamicVector);
                        dynamicVector[1] = 6;

                        return -106;
                    }
                    dynamicVector[1] = 5;

                }
            }

            return result;
        }

        System.arraycopy(checkValue, 1, activationKey, 0, 8);
        // staticVector[35] and [44] are the triple-DES flags of modes 1 and 2 as runAlgorithm
        // reads them, so these need a second 8 key bytes.
        if ((staticVector[35] == 1) || (staticVector[44] == 1)) {

            String secondPart;
            boolean setParity = false;

            if (hasOptionalPinFlag(staticVector)) {
                secondPart = activationCode.substring(27, 27 + 20);
            } else {
                secondPart = activationCode.substring(7, 7 + 20);

                setParity = true;
            }

            checkValue = deriveCheckValue(secondPart, serialBytes, staticKey, setParity);

            if (checkValue[0] == 0) {

                // Same try handling as for the first part, except that the wipe sets status 2.
                int result = dynamicVector[1] == 0 ? -2 : -8;

                if ((getTriesLeft(staticVector) != 0) && (dynamicVector[1] != 0)) {

                    if (dynamicVector[9] > 0) {

                        dynamicVector[9] -= 1;

                    } else {

                        int resetOption = staticVector[30];

                        if (resetOption == 0) {

                            clearSensitiveRanges(dynamicVector);
                            dynamicVector[1] = 2;
                            return -106;
                        }
                        dynamicVector[1] = 5;
                    }
                }
                return result;
            }
            System.arraycopy(checkValue, 1, activationKey, 8, 8);

        }

        // Encoded counters are applied only after every code part has been accepted.
        if ((encodedFields != null) && (encodedFields.length() != 0)) {

            parseEncodedFields(encodedFields, staticVector, dynamicVector);
        }

        byte[] encryptedKey = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_DES_ENCRYPT, dynamicVectorKey, activationKey, null);

        System.arraycopy(encryptedKey, 0, dynamicVector, 10, 16);

        // Clearing the marker keeps deriveKey from converting this freshly wrapped key.
        dynamicVector[0] = 0;

        dynamicVector[1] = 1;

        dynamicVector[9] = getTriesLeft(staticVector);

        logDebugDump("[vdsActivate] Ret=" + 0 + " , o_DynamicVector = ", dynamicVector, (short) 4);

        return 0;
    }

    /**
     * Re-wraps the stored key: decrypts dynamicVector[10..25] with oldKey and encrypts the result
     * with newKey. Only status 1 is accepted, and nothing confirms that oldKey is the key the
     * value was wrapped with.
     */
    public int changeDynamicVectorKey(byte[] dynamicVector, byte[] oldKey,
                                      byte[] newKey) {

        if (dynamicVector == null) {
            return -35;
        }

        if (oldKey == null) {
            return -36;
        }

        if (newKey == null) {
            return -36;
        }

        if (dynamicVector[1] != 1) {
            return -6;
        }

        byte[] encryptedKey = new byte[16];
        System.arraycopy(dynamicVector, 10, encryptedKey, 0, 16);

        byte[] decryptedKey = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_DES_DECRYPT, oldKey, encryptedKey, null);

        byte[] reEncryptedKey = VDS_Crypto.processCipher(VDS_Crypto.MECHANISM_DES_ENCRYPT, newKey, decryptedKey, null);

        System.arraycopy(reEncryptedKey, 0, dynamicVector, 10, 16);

        return 0;
    }

    /**
     * Sets or changes the PIN: the new PIN key is written into derivedKey, which needs 16 bytes.
     * When the token is activated and oldPin is given, the stored key is re-wrapped from the old
     * PIN key to the new one. Then the check value goes to dynamicVector[50..53] and both error
     * counters are reloaded. The re-wrap happens before runCheckAlgorithm, so a -4 result still
     * leaves the key re-wrapped.
     */
    public int initializeFromVectors(byte[] staticVector, byte[] dynamicVector,
                                     byte[] oldPin,
                                     byte[] newPin, byte[] derivedKey) {
        int result;

        if (newPin == null) {
            return -32;
        }

        // Compares the array length, prefix byte included, with the minimum from staticVector[24];
        // pin[0] itself is not compared.
        if (newPin.length < staticVector[24] + 1) {
            return -32;
        }

        byte[] newKey = deriveKey(newPin, staticVector, dynamicVector);

        System.arraycopy(newKey, 0, derivedKey, 0, newKey.length);

        // Status 1 without oldPin leaves the wrapping as it is, and status 0 with an oldPin is
        // refused.
        if ((dynamicVector[1] == 1) && (oldPin != null)) {
            byte[] oldKey = deriveKey(oldPin, staticVector, dynamicVector);

            changeDynamicVectorKey(dynamicVector, oldKey, derivedKey);

        } else if ((dynamicVector[1] == 0) && (oldPin != null)) {
            return -5;
        }

        byte[] checkValue = new byte[4];
        result = runCheckAlgorithm(newPin, staticVector[23], checkValue);

        if (result == 0) {
            System.arraycopy(checkValue, 0, dynamicVector, 50, 4);

            dynamicVector[54] = staticVector[26];
            dynamicVector[55] = staticVector[27];
        }

        return result;
    }

    /**
     * Checks a date-time response. Only configurations with all four 0xF0000 bits, date-time mode
     * and both date bits set are accepted. A first candidate time comes from the digits embedded
     * in the response. On a match, the time rounded down to 36 seconds must be later than the
     * stored one. Otherwise the candidate is moved by adjustTimeStep until it leaves the
     * 1800-second window.
     */
    public DigipassOutput verifyResponse(byte[] staticVector, byte[] dynamicVector,
                                         byte[] dynamicVectorKey, String response,
                                         long currentTime, byte[] dataFields) {

        int inputStatus = checkInputs(staticVector, dynamicVector, dynamicVectorKey);
        if (inputStatus != 0) {
            return new DigipassOutput(inputStatus);
        }

        int responseStatus = validateResponse(response, staticVector);

        if (responseStatus != 0) {
            return new DigipassOutput(responseStatus);
        }

        long features = VDS_Utils.readCounter(staticVector, (byte) 1);

        boolean dateTimeMode = (features & 0x200L) == 512L;
        boolean hourlyMode = (features & 0x8000L) == 32768L;
        boolean appFormat = (features & 0xF0000L) == 983040L;
        boolean useDateLow = (features & 0x1000L) == 4096L;
        boolean useDateHigh = (features & 0x4000L) == 16384L;

        if (!(appFormat && dateTimeMode && useDateLow && useDateHigh)) {
            return new DigipassOutput(-212);
        }

        // runAlgorithm writes event counters into the vector it gets, so the search runs on a copy
        // and only the last verified time reaches dynamicVector.
        byte[] dynamicVectorCopy = new byte[dynamicVector.length];
        System.arraycopy(dynamicVector, 0, dynamicVectorCopy, 0, dynamicVector.length);

        if (dataFields != null) {
            if (dataFields[0] != staticVector[48]) {
                return new DigipassOutput(-210);
            }
        }

        long timeOffset;

        // After the check above, dateTimeMode is always true here.
        if ((dateTimeMode) || (hourlyMode)) {

            timeOffset = computeTimeOffset(staticVector, response, currentTime);

        } else {

            timeOffset = 0L;
        }


        // The window is 1800 seconds either side of currentTime; an estimate already outside it
        // returns -208.
        if (Math.abs(timeOffset - currentTime) <= 1800L) {

            int step = 0;

            while (true) {

                DigipassOutput digipassOutput;
                digipassOutput = runAlgorithm((byte) 1, staticVector, dynamicVectorCopy, dynamicVectorKey,
                        dataFields, timeOffset);

                if (digipassOutput.getErrorCode() != 0) {
                    return digipassOutput;
                }

                if ((digipassOutput.getMessage() != null) && ("".compareTo(digipassOutput.getMessage()) != 0)) {

                    if (response.compareTo(digipassOutput.getMessage()) == 0) {

                        Calendar localCalendar = Calendar.getInstance();
                        localCalendar.setTime(new Date(VDS_Utils.secondsSince(timeOffset) * 1000L));
                        long seconds = localCalendar.getTime().getTime() / 1000L;
                        // Rounds down to a 36-second step, so 1000 gives 27 * 36 = 972, before
                        // comparing with dynamicVector[26..29].
                        long roundedSeconds = seconds / 36L * 36L;

                        // a response may only be accepted once, and never one older than the last accepted
                        if (readUInt32(dynamicVector, 26) >= roundedSeconds) {
                            return new DigipassOutput(-211);
                        }

                        // XOR into a zeroed array simply stores the four bytes big-endian, which
                        // readUInt32 reads back on the next verification.
                        byte[] lastVerifiedTime = new byte[4];
                        lastVerifiedTime[0] = ((byte) (lastVerifiedTime[0] ^ (byte) (roundedSeconds >> 24 & 0xFFL)));

                        lastVerifiedTime[1] = ((byte) (lastVerifiedTime[1] ^ (byte) (roundedSeconds >> 16 & 0xFFL)));

                        lastVerifiedTime[2] = ((byte) (lastVerifiedTime[2] ^ (byte) (roundedSeconds >> 8 & 0xFFL)));

                        lastVerifiedTime[3] = ((byte) (lastVerifiedTime[3] ^ (byte) (0xFFL & roundedSeconds)));

                        System.arraycopy(lastVerifiedTime, 0, dynamicVector, 26, 4);

                        return digipassOutput;
                    }

                    // On a mismatch the offset from currentTime goes through adjustTimeStep with a
                    // growing step count, so each retry jumps one range further.
                    timeOffset = timeOffset - currentTime;

                    timeOffset = adjustTimeStep(features, step, timeOffset);

                    timeOffset += currentTime;

                    step++;
                }
                if (Math.abs(timeOffset - currentTime) > 1800L) {
                    return new DigipassOutput(-209);
                }
            }
        }

        return new DigipassOutput(-208);
    }

    public DigipassOutput generate(byte[] staticVector, byte[] dynamicVector, byte[] dataFields,
                                   byte[] dynamicVectorKey) {

        return generateAtTime(staticVector, dynamicVector, dataFields, dynamicVectorKey, 0L);
    }

    public DigipassOutput generateAtTime(byte[] staticVector, byte[] dynamicVector, byte[] dataFields,
                                        byte[] dynamicVectorKey,
                                        long timeValue) {
        // Without the mode-1 field bits, no fields selects mode 1 and any fields select mode 2.
        // With those bits set, fields are required (else -110) and mode 1 is used.
        boolean fieldsRequired = false;
        if (staticVector != null) {

            long features = VDS_Utils.readCounter(staticVector, (byte) 1);

            fieldsRequired = ((features & 0x20000L) == 131072L) || ((features & 0x10000L) == 65536L);
        }

        byte runningMode;
        byte[] fieldsInput;
        if (!fieldsRequired) {
            if ((dataFields == null) || (dataFields.length == 0)) {
                runningMode = (byte) 1;
                fieldsInput = null;
            } else {
                runningMode = (byte) 2;
                fieldsInput = dataFields;
            }
        } else {
            if ((dataFields == null) || (dataFields.length == 0)) {
                return new DigipassOutput(-110);
            }
            runningMode = (byte) 1;
            fieldsInput = dataFields;
        }

        return runAlgorithm(runningMode, staticVector, dynamicVector,
                dynamicVectorKey, fieldsInput, timeValue);
    }

    /**
     * Maps the return codes of this class to text: 0 gives the success text and unlisted codes a
     * generic one.
     */
    public String errorMessage(int errorCode) {

        String str = "DP4Java return SUCCESS.";

        if (errorCode != 0) {

            switch (errorCode) {
                case -32:
                    str = "[ERROR] The PIN is too Short or NULL.";
                    break;
                case -34:
                    str = "[ERROR] Invalid Static Vector Pointer.";
                    break;
                case -35:
                    str = "[ERROR] Invalid Dynamic Vector Pointer.";
                    break;
                case -36:
                    str = "[ERROR] Invalid Dynamic Vector Key Pointer.";
                    break;
                case -37:
                    str = "[ERROR] Wrong Activation Code Length.";
                    break;
                case -2037:
                    str = "[ERROR] Wrong Activation Code Length.";
                    break;
                case -2001:
                    str = "[ERROR] Activation Fails : Invalid Activation Password.";
                    break;
                case -2009:
                    str = "[ERROR] Invalid Event Reactivation Code";
                    break;
                case -1:
                    str = "[ERROR] Activation Fails : Invalid Activation Password.";
                    break;
                case -2:
                    str = "[ERROR] Activation Fails : Invalid Activation Password (2nd part).";
                    break;
                case -3:
                    str = "[ERROR] Activation Fails : Invalid DIGIPASS Serial Number.";
                    break;
                case -5:
                    str = "[ERROR] Set PIN fails : First Used Modify Action requires the Old PIN value to be null.";
                    break;
                case -6:
                    str = "[ERROR] Change Dynamic Vector Key Fails : application must be activated to change DVKey.";
                    break;
                case -7:
                    str = "[ERROR] Reactivation failed : Invalid Activation Password. Tries remaining : ";
                    break;
                case -20:
                case -23:
                    str = "[ERROR] Wrong FAD Length.";
                    break;
                case -22:
                    str = "[ERROR] Wrong SV Length in SV.";
                    break;
                case -26:
                    str = "[ERROR] PIN Change Allowed value in SV is Wrong.";
                    break;
                case -25:
                    str = "[ERROR] PIN Length is Wrong.";
                    break;
                case -24:
                    str = "[ERROR] Wrong PIN Check in SV.";
                    break;
                case -40:
                    str = "[ERROR] Wrong password length ( < 4 or > 16 ).";
                    break;
                case -43:
                    str = "[ERROR] Response + RHC length is too long.";
                    break;
                case -45:
                    str = "[ERROR] RHC length is too long or too short.";
                    break;
                case -46:
                    str = "[ERROR] Response length in SV is too small for DPAlgo.";
                    break;
                case -47:
                    str = "[ERROR] RHC length in SV is too long for DPAlgo.";
                    break;
                case -48:
                    str = "[ERROR] The response is too long.";
                    break;
                case -49:
                    str = "[ERROR] The response is too small.";
                    break;
                case -114:
                    str = "[ERROR] Invalid PIN Length.";
                    break;
                case -4:
                    str = "[ERROR] Incorrect PIN input data : Only Decimal value are supported.";
                    break;
                case -101:
                    str = "[ERROR] Wrong PIN.";
                    break;
                case -50:
                    str = "[ERROR] Wrong App2 Response Length in SV.";
                    break;
                case -51:
                    str = "[ERROR] The response is null.";
                    break;
                case -108:
                    str = "[ERROR] Challenge character invalid";
                    break;

                case -205:
                    str = "[ERROR] Resulting character is not decimal.";
                    break;
                case -206:
                    str = "[ERROR] Resulting character is not hexadecimal.";
                    break;
                case -207:
                    str = "[ERROR] Response character type is unknown.";
                    break;
                case -208:
                    str = "[ERROR] Shift is out of Search Time Window.";
                    break;
                case -209:
                    str = "[ERROR] Password not found in Search Time Window.";
                    break;
                case -210:
                    str = "[ERROR] DataFields number is not correct.";
                    break;
                case -211:
                    str = "[ERROR] Password to verify is too old or already verified.";
                    break;
                case -212:
                    str = "[ERROR] Codeword is Wrong or not Supported.";
                    break;
                default:
                    str = "[ERROR] Unknown Return Code.";
            }
        }

        return str;
    }

    /**
     * Ten characters: the first 3 from staticVector[2..4] and the other 7 from
     * dynamicVector[2..8], decoded with the platform charset; activateWithLabel rejects any other
     * length.
     */
    public String extractSerialNumber(byte[] staticVector, byte[] dynamicVector) {

        byte[] serialBytes = new byte[10];
        System.arraycopy(staticVector, 2, serialBytes, 0x00, 3);
        System.arraycopy(dynamicVector, 2, serialBytes, 0x03, 7);
        return new String(serialBytes, 0, 10);
    }

    /**
     * Stores the first 7 characters in dynamicVector[2..8]; a string shorter than 7 characters
     * throws.
     */
    public void writeSerialNumber(String serialNumber, byte[] dynamicVector) {

        byte[] serialBytes = serialNumber.substring(0, 7).getBytes();
        System.arraycopy(serialBytes, 0, dynamicVector, 2, 7);
    }

    public void applySerialNumber(byte[] staticVector, String serialNumber,
                                  byte[] dynamicVector) {
        writeSerialNumber(serialNumber, dynamicVector);
    }

    /**
     * Applies a PIN outcome to the counters at dynamicVector[54] (first) and [55] (second). Action
     * 0 reloads both from staticVector[26..27] with status 1. Action 1 spends one from the first
     * counter (status 2), or else from the second unless it holds 15 (status 3). Action 5 goes
     * straight to the exhausted handling.
     */
    public void handlePinError(byte[] staticVector, byte[] dynamicVector, byte action) {
        int resetOption;
        switch (action) {
            case 0:
                dynamicVector[1] = 0x01;
                dynamicVector[54] = staticVector[26];
                dynamicVector[55] = staticVector[27];
                break;
            case 1:
                if (dynamicVector[54] > 0) {
                    dynamicVector[54] = ((byte) (dynamicVector[54] - 1));
                    dynamicVector[1] = 0x02;
                } else if ((dynamicVector[55] != 15) && (dynamicVector[55] > 0)) {
                    dynamicVector[55] = ((byte) (dynamicVector[55] - 1));
                    dynamicVector[1] = 0x03;
                }

                // & binds tighter than |, so this reads (first == 0 and second == 15) or (first ==
                // 0 and second == 0): both used up, with 15 counting as no second counter. Option
                // 0 wipes the vector and option 1 locks with status 5.
                if ((dynamicVector[54] == 0)
                    & (dynamicVector[55] == 15) | (dynamicVector[54] == 0) & (dynamicVector[55] == 0)) {
                    resetOption = staticVector[30];
                    if (resetOption == 0) {
                        logDebugDump("Reset Action", null, (short) 1);

                        clearSensitiveRanges(dynamicVector);

                        logDebugDump("IN vdsPINErrorMgt, PIN fatal =0+Reset Option Checked => resetDP4JPhone",
                                dynamicVector, (short) 1);
                    }
                    if (resetOption == 1) {
                        dynamicVector[54] = 0;
                        if (dynamicVector[55] != 15) {
                            dynamicVector[55] = 0;
                        }
                        dynamicVector[1] = 5;
                    }
                }
                break;
            case 5:
                resetOption = staticVector[30];
                if (resetOption == 0) {
                    logDebugDump("Reset Action PIN FAIL.", null, (short) 1);

                    clearSensitiveRanges(dynamicVector);
                }
                if (resetOption == 1) {
                    dynamicVector[54] = 0;
                    if (dynamicVector[55] != 15) {
                        dynamicVector[55] = 0;
                    }
                    dynamicVector[1] = 5;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A valid PIN sets status 1 and reloads both counters. A wrong PIN counts only in status 1 or
     * 3. Example with counters 1 and 2 and staticVector[27] 2: two failures empty the second
     * counter with status 3. The third lowers the first counter to 0, and the fourth wipes with
     * status 2 (option 0) or locks with status 5 (option 1).
     */
    public final void updatePinState(byte[] staticVector, byte[] dynamicVector, boolean pinValid) {

        if (pinValid) { // PIN VALID

            dynamicVector[1] = 0x01;
            dynamicVector[54] = staticVector[26];
            dynamicVector[55] = staticVector[27];

        } else {

            if ((dynamicVector[1] != 1) && (dynamicVector[1] != 3)) {
                return;
            }

            if ((staticVector[27] != 15) && (dynamicVector[55] > 0)) {
                dynamicVector[55] = ((byte) (dynamicVector[55] - 1));
                dynamicVector[1] = 0x03;
            } else {

                dynamicVector[54] = ((byte) (dynamicVector[54] - 1));

                if (dynamicVector[54] >= 0) {
                    return;
                }

                dynamicVector[54] = 0;

                int resetOption = staticVector[30];

                if (resetOption == 0) {
                    clearSensitiveRanges(dynamicVector);
                    dynamicVector[1] = 0x02;
                }
                if (resetOption == 1) {
                    dynamicVector[1] = 0x05;
                }
            }
        }
    }

    /**
     * The last character must equal the hex check character of the rest, upper-case letters only.
     * "1F" passes: 16+1=17 reduces to 1, doubled gives 2, and 17-2=15 is 'F'. An empty string
     * throws.
     */
    public boolean isValidCheckDigit(String str) {
        String body = str.substring(0, str.length() - 1);

        char ch = str.charAt(str.length() - 1);

        byte[] bytes = body.getBytes();

        return ch == (char) computeCheckChar(false, bytes, (short) 0, (short) bytes.length);
    }

    /**
     * When staticVector[22] is 0 the answer depends on staticVector[21] being 47; otherwise on bit
     * 0x20 of staticVector[22]. activateWithLabel uses it to choose where the second code part
     * comes from.
     */
    public boolean hasOptionalPinFlag(byte[] staticVector) {
        boolean optional = true;

        switch (staticVector[22]) {
            case 0:
                if (staticVector[21] != 47) {
                    optional = false;
                }
                break;

            default:
                if ((staticVector[22] & 0x20) != 32) {
                    optional = false;
                }
                break;
        }

        return optional;
    }

    public DigipassOutput validateAndGenerate(byte[] staticVector, byte[] dynamicVector,
                                             byte[] dataFields, byte[] dynamicVectorKey) {

        return validateAndGenerateAtTime(staticVector, dynamicVector, dataFields, dynamicVectorKey, 0L);
    }

    /**
     * Mode-2 generation: uses the second feature word and offsets and passes the fields as given.
     */
    public DigipassOutput validateAndGenerateAtTime(byte[] staticVector, byte[] dynamicVector,
                                                   byte[] dataFields, byte[] dynamicVectorKey, long timeValue) {
        return runAlgorithm((byte) 2, staticVector, dynamicVector,
                dynamicVectorKey, dataFields, timeValue);
    }

    /**
     * Compares the PIN check value without touching the error counters. It returns 0 on a match,
     * after writing the PIN key to derivedKey. A mismatch returns 1, or 5 when the status is
     * already 5. The return of runCheckAlgorithm is not consulted, so a zero digit sum is compared
     * like any other value.
     */
    public int verifyStaticCheck(byte[] staticVector, byte[] dynamicVector, byte[] pin,
                                 byte[] derivedKey) {
        int result = 0;
        int verifying = 1;

        byte[] checkValue = new byte[4];
        runCheckAlgorithm(pin, staticVector[23], checkValue);

        for (int j = 0; (j < 4) && (verifying != 0); j++) {
            if (checkValue[j] != dynamicVector[(j + 50)]) {
                if (dynamicVector[1] == 5) {
                    result = 5;
                } else {
                    result = 1;
                }
                verifying = 0;
            }
        }

        if (verifying != 0) {
            checkValue = deriveKey(pin, staticVector, dynamicVector);

            System.arraycopy(checkValue, 0, derivedKey, 0, 16);
        }

        return result;
    }

    /**
     * Same comparison as verifyStaticCheck, but updatePinState records the outcome before the key
     * is derived. On a match, deriveKey may also re-wrap the stored key when the marker byte is
     * set.
     */
    public boolean verifyPassword(byte[] staticVector, byte[] dynamicVector, byte[] pin, byte[] derivedKey) {
        boolean success = true;

        byte[] checkValue = new byte[4];
        runCheckAlgorithm(pin, staticVector[23], checkValue);

        for (int i = 0; (i < 4) && (success); i++) {
            if (checkValue[i] != dynamicVector[(i + 50)]) {
                success = false;
            }
        }

        updatePinState(staticVector, dynamicVector, success);

        if (success) {
            checkValue = deriveKey(pin, staticVector, dynamicVector);

            System.arraycopy(checkValue, 0, derivedKey, 0, 16);
        }
        return success;
    }

}
