/*
 * Static helpers used across the program. They cover time text, string replacement and splitting,
 * conversion between hex text and bytes, length-prefixed byte arrays, console tracing, XOR folding
 * of digests into 8-byte codes, and field checks on hex-encoded activation codes. The class keeps
 * no mutable state, so its methods can be called in any order. Several build on one another:
 * xorToHex uses xorStrings, repeatToLength and bytesToHex; computeDigest and computeSignature use
 * xorFold and bytesToHexLower; hasAlarmBit uses readCounter; formatSerial uses
 * unsignedIntToDecimal. Both validators read fixed two-character hex fields through parseHexByte.
 */
package com.cyvevex.digipass.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class VDS_Utils {

	public static final String HEX_TABLE = "92825523907122633725FEFFFAFBFCFD59530644797588136436EFEAEBECEDEE34463521572720657703DADBDCDDDEDF10788149840132961102CBCCCDCECFCA04240054457287097383BCBDBEBFBABB76981242383394059186ADAEAFAAABAC283968471556601799079E9F9A9B9C9D261850749389706131588F8A8B8C8D8E166930084385676295487A7B7C7D7E7F526614291997514080416B6C6D6E6F6AE5F4A3B2C1D0E9F8A7B65C5D5E5F5A5BF5A4B3C2D1E0F9A8B7C64D4E4F4A4B4CA5B4C3D2E1F0A9B8C7D63E3F3A3B3C3DB5C4D3E2F1A0B9C8D7E62F2A2B2C2D2EC5D4E3F2A1B0C9D8E7F61A1B1C1D1E1FD5E4F3A2B1C0D9E8F7A60B0C0D0E0F0A";

	/**
	 * Returns the current Unix time in whole seconds minus deb. A deb 90 seconds in the past gives
	 * 90, and a deb in the future gives a negative number.
	 */
	public static long secondsSince(long deb) {
		long lost = 0;
		long now;
		try {
			now = System.currentTimeMillis() / 1000;
			lost = now - deb;
		} catch (NumberFormatException nfe) {
		}
		return lost;
	}

	/**
	 * Replaces all occurrences (case sensitive) of a search string within a
	 * subject.
	 * 
	 * @param subject
	 *            - the subject to be modified
	 * @param search
	 *            - the search string
	 * @param replacement
	 *            - the replacement string
	 * @return the subject with every occurrence replaced
	 */
	public static String replaceAllOccurrences(String subject, String search, String replacement) {
		String output = subject;
		int index = -1;
		// The search restarts at index 0 after each replacement, so text produced by a replacement
		// can match again. For example, subject "aab" with search "ab" and replacement "b" becomes
		// "ab" and then "b".
		while ((index = output.indexOf(search)) > -1) {
			output = output.substring(0, index) + replacement + output.substring(index + search.length());
		}
		return output;
	}

	/**
	 * Consumes subject from left to right into a buffer, so inserted replacement text is never
	 * scanned again. The same input "aab", "ab", "b" gives "ab" here, not "b".
	 */
	public static String replaceAllSafely(String subject, String search, String replacement) {

		String output;
		StringBuffer sb = new StringBuffer();
		int indexOfDepartingSubstring;

		do {
			indexOfDepartingSubstring = subject.indexOf(search);

			// When no match remains, the rest of subject is appended, and the -1 index also ends
			// the do-while loop.
			if (indexOfDepartingSubstring == -1) {
				sb.append(subject);

			} else {
				sb.append(subject.substring(0, indexOfDepartingSubstring));

				int sublen = search.length();

				// insert the replacement substring
				try {
					sb.append(replacement);
					// update string to not include portion by search key
					subject = subject.substring(indexOfDepartingSubstring + sublen);
				} catch (StringIndexOutOfBoundsException e) {
					break;
				}
			}
		} while (indexOfDepartingSubstring != -1);

		output = sb.toString();

		return output;
	}

	/**
	 * A non-numeric epoch is caught and gives 0, just as an epoch equal to the current second
	 * would; "abc" returns 0.
	 */
	public static long secondsSinceParsed(String epoch) {
		long deb = 0;
		long lost = 0;
		try {
			deb = Long.parseLong(epoch);
			lost = secondsSince(deb);
		} catch (NumberFormatException nfe) {

		}
		return lost;
	}

	public static Calendar calendarSecondsAgo(long secsAgo) {

		// The calendar uses the GMT zone. Its time is overwritten below, so only the zone of this
		// instance matters.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Date gmtDate = new Date();
		cal.setTime(gmtDate);
		// secsAgo is a long, so 1000 * secsAgo is computed in long arithmetic. For example, 3600
		// moves the date back 3,600,000 ms, which is one hour.
		gmtDate.setTime(gmtDate.getTime() - (1000 * secsAgo));
		cal.setTime(gmtDate);
		return cal;

	}

	public static String getTimeInfo() {

		String timeInfo = "";

		Date now = new java.util.Date(System.currentTimeMillis());

		// create a new calendar
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		String gmtTime = "";

		// A calendar fresh from getInstance holds the current instant, so this formats the current
		// GMT time.
		gmtTime = formatCalendar(cal, "GMT Time");

		cal = Calendar.getInstance(); // create a new calendar
		cal.setTime(now);

		TimeZone tz = TimeZone.getDefault();
		String timeZoneInfo = "";
		String onlineTime = "";
		String localTZoffset = ""; // in hours

		String localTimeZoneId = tz.getID();
		// The local-zone details are appended only when the default zone ID is neither "GMT" nor
		// "UTC". In those two zones the result is just the GMT line.
		if (localTimeZoneId.compareTo("GMT") != 0 && localTimeZoneId.compareTo("UTC") != 0) {
			onlineTime = formatCalendar(cal, "Local Time");
			// getRawOffset is in milliseconds and excludes daylight saving. Integer division
			// truncates it, so a +5:30 zone (19800000 ms / 3600000) shows 5.
			localTZoffset = "" + tz.getRawOffset() / (1000 * 60 * 60);
			timeZoneInfo = "\n" + "Time Zone GMT offset : " + localTZoffset + "\n" + "DayLight used : "
					+ tz.useDaylightTime() + "\n" + "Local time Zone Id : " + localTimeZoneId;
		}

		String gmtLocalTime = "";
		gmtLocalTime = gmtLocalTime + gmtTime + timeZoneInfo;

		timeInfo = timeInfo + gmtLocalTime;
		return timeInfo;
	}

	public static String getGmtTime() {

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		return formatCalendar(cal, "GMT Time");

	}

	/**
	 * Produces "title : D MON YYYY hh:mm:ss AM|PM" on a 12-hour clock. The day is not padded, but
	 * hour, minute and second are padded to two digits.
	 */
	public static String formatCalendar(Calendar cal, String title) {

		String text = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC";

		// MONTH is 0-based, so index*3 picks the abbreviation.
		String c_month = text.substring(cal.get(Calendar.MONTH) * 3, cal.get(Calendar.MONTH) * 3 + 3);
		String c_day = cal.get(Calendar.DAY_OF_MONTH) + "";
		String c_year = cal.get(Calendar.YEAR) + "";
		String c_ampm = cal.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM";
		// Calendar.HOUR runs 0–11, so 14:07 prints as "02" with " PM", and both noon and midnight
		// print hour "00".
		String c_hour = cal.get(Calendar.HOUR) + "";
		String c_min = cal.get(Calendar.MINUTE) + "";
		String c_sec = cal.get(Calendar.SECOND) + "";

		String calSynoptic = "";
		calSynoptic = title + " : " + c_day + " " + c_month + " " + c_year + " " + padTwoDigits(c_hour) + ":"
				+ padTwoDigits(c_min) + ":" + padTwoDigits(c_sec) + c_ampm;

		return calSynoptic;
	}

	// XORs the longer string with the shorter one repeated to the same length
	private static byte[] xorStrings(String str1, String str2) {

		// Swaps the arguments so that str1 is always the shorter string, which is the one
		// repeated.
		if (str1.length() > str2.length()) {
			String tmp = str1;
			str1 = str2;
			str2 = tmp;
		}
		// The shorter string is repeated to the longer string's character count. The result array
		// takes the length of the repeated string's bytes.
		byte[] repeatedBytes = repeatToLength(str1, str2.length()).getBytes();
		byte[] longerBytes = str2.getBytes();
		byte[] resultBytes = new byte[repeatedBytes.length];

		for (int i = 0; i < resultBytes.length; i++) {
			resultBytes[i] = (byte) ((repeatedBytes[i] ^ longerBytes[i]));
		}
		return resultBytes;
	}

	public static String xorToString(String str1, String str2) {
		byte[] resultBytes = xorStrings(str1, str2);
		// The XOR bytes are decoded with the platform default charset and can include control
		// characters.
		String resultString = new String(resultBytes);
		return resultString;
	}

	/**
	 * Returns the XOR as uppercase hex. For example, "AB" with "abcde" XORs "ABABA" with "abcde",
	 * giving 0x41^0x61=0x20 and so on, for "2020222624".
	 */
	public static String xorToHex(String str1, String str2) {
		byte[] resultBytes = xorStrings(str1, str2);
		String resultString = bytesToHex(resultBytes);
		return resultString;
	}

	public static void sleepSeconds(long secs) {
		try {
			// If interrupted, the sleep ends early and the method returns normally without
			// rethrowing.
			Thread.sleep(secs * 1000);
		} catch (InterruptedException ie) {
		}
	}

	public static void trace(int level, String message) {
		// The int overloads narrow the level to short and delegate to the short versions, where
		// the level filter is applied.
		trace((short) level, message);
	}

	public static void trace(int level, String message, String value) {
		trace((short) level, message, value);
	}

	public static void trace(int level, String message, byte[] data) {
		trace((short) level, message, data);
	}

	public static void trace(short level, String message) {
		// Only levels 2 or lower are printed, including negative levels; higher numbers are
		// dropped.
		if (level <= 2) {
			System.out.println(message);
		}
	}

	public static void trace(short level, String message, String value) {
		if (level <= 2) {
			// value must not be null, because its length is printed before the value itself.
			System.out.println(message + " _" + value.length() + "_ , " + value);
		}
	}

	public static void trace(short level, String message, byte[] data) {
		if (level <= 2) {
			if (data != null) {
				int length = data.length;
				System.out.println(message + " (lng = " + length + ")= ");
				for (int i = 0; i < data.length; i++) {
					int aByte = data[i] & 0xFF;
					// Each byte is printed as unsigned uppercase hex with no zero padding, so 0x0A
					// shows as "A". All bytes go on one line, and a newline follows the loop.
					System.out.print(" [" + i + "]=" + Integer.toString(aByte, 16).toUpperCase());
				}
			} else {
				System.out.println(message);
			}
			System.out.println();
		}
	}

	/**
	 * Prints a labelled breakdown of a fixed-layout vector of at least 56 bytes, and only when
	 * both enabled and verbose are true. The master key bytes are never printed.
	 */
	public static void dumpStaticVector(byte[] vector, boolean enabled, boolean reserved, boolean verbose) {
		byte[] serialPrefix = new byte[18];
		if (enabled && verbose) {
			trace((short) 2, "******************* STATIC VECTOR CONTENT *****************");
			trace((short) 2, "[----------------- Activation Settings -------------]");
			trace((short) 2, "[0]= Overall length          = " + vector[0]);
			trace((short) 2, "[1]= Version Number          = " + vector[1]);
			// Copies bytes 2–4 into slots 1–3 and sets the length byte to 4. prefixedBytesToString
			// then reads slots 1–4, and trim removes the trailing zero byte in slot 4.
			System.arraycopy(vector, 2, serialPrefix, 1, 3);
			serialPrefix[0] = 4;
			trace((short) 2, "[2,4]=Serial Number Prefix   = " + prefixedBytesToString(serialPrefix));
			trace((short) 2, "[5,20]= Master Key           = ********");
			byte[] codeWord1 = new byte[18];
			trace((short) 2, "[21]=ACode Length            = " + formatHexByte(vector[21]));
			trace((short) 2, "[22]=ACode Type              = " + formatHexByte(vector[22]));
			trace((short) 2, "[----------------- PIN Settings --------------------]");
			trace((short) 2, "[23] PIN Check Level         = " + vector[23]);
			trace((short) 2, "[24] PIN Min Length          = " + vector[24]);
			trace((short) 2, "[25] PIN Change Allowed      = " + vector[25]);
			trace((short) 2, "[26] PIN Error value         = " + vector[26]);
			trace((short) 2, "[27] PIN Fatal value         = " + vector[27]);
			trace((short) 2, "[28] PIN Time Out value      = " + vector[28]);
			// Byte 29 holds two nibbles. For example, 0x53 gives a PIN wait of 5 and an iteration
			// number of 3.
			byte pinWait = (byte) ((vector[29] & 0xF0) >> 4);
			byte iterationNumber = (byte) (vector[29] & 0x0F);
			trace((short) 2, "[29] & 0xF0 PIN Wait        = " + pinWait);
			trace((short) 2, "[29] & 0x0F Iteration Number        = " + iterationNumber);
			trace((short) 2, "[30] PIN Error Action        = " + vector[30]);
			trace((short) 2, "[----------------- APPLI 1 Settings ------------------]");
			// Five bytes (31–35) are copied with length byte 5. prefixedBytesToHex stops before
			// index 5, so only vector[31..34] is printed, matching the label.
			System.arraycopy(vector, 31, codeWord1, 1, 5);
			codeWord1[0] = 5;
			trace((short) 2, "[31,34]= CodeWord            = 0x" + prefixedBytesToHex(codeWord1));
			byte[] codeWord2 = new byte[18];
			trace((short) 2, "[35] APPLI_1 TDES_USED       = " + vector[35]);
			byte outputLength1 = vector[36];
			// A stored length of 0 is displayed as 16.
			byte displayedLength1 = outputLength1 == 0 ? (byte) 16 : outputLength1;
			trace((short) 2, "[36] APPLI_1 output Length   = " + displayedLength1);
			trace((short) 2, "[37]=APPLI_1 CHECKIGIT_USED  = " + vector[37]);
			trace((short) 2, "[38] APPLICATION 1 ENABLED   = " + vector[38]);
			trace((short) 2, "[39] OTP type(0=D,1=H)       = " + vector[39]);
			trace((short) 2, "[----------------- APPLI 2 Settings ------------------]");
			System.arraycopy(vector, 40, codeWord2, 1, 5);
			codeWord2[0] = 5;
			trace((short) 2, "[40,43]= CodeWord            = 0x" + prefixedBytesToHex(codeWord2));
			trace((short) 2, "[44] APPLI_2 TDES_USED       = " + vector[44]);
			byte outputLength2 = vector[45];
			byte displayedLength2 = outputLength2 == 0 ? (byte) 16 : outputLength2;
			trace((short) 2, "[45] APPLI_2 output Length   = " + displayedLength2);
			trace((short) 2, "[46]=APPLI_2 CHECKIGIT_USED  = " + vector[46]);
			trace((short) 2, "[47] APPLICATION 2 ENABLED   = " + vector[47]);
			trace((short) 2, "[48] Number of Datafields    = " + vector[48]);
			trace((short) 2, "[49] Signature type(0=D,1=H) = " + vector[49]);
			trace((short) 2, "[----------------- Filler ------------------]");
			trace((short) 2, "[50] *** FREE *** Set to 0   = " + vector[50]);
			trace((short) 2, "[51] *** FREE *** Set to 0   = " + vector[51]);
			trace((short) 2, "[52] *** FREE *** Set to 0   = " + vector[52]);
			trace((short) 2, "[53] *** FREE *** Set to 0   = " + vector[53]);
			trace((short) 2, "[54] *** FREE *** Set to 0   = " + vector[54]);
			trace((short) 2, "[55] *** FREE *** Set to 0   = " + vector[55]);
		}
	}

	/**
	 * Checks a hex-encoded activation code field by field and returns 0 when every check passes.
	 * Otherwise it returns the negative code of the first failing check. Each field is two hex
	 * characters at a fixed character offset. A string shorter than 108 characters throws
	 * StringIndexOutOfBoundsException at the first field it lacks, and a non-hex field throws
	 * NumberFormatException.
	 */
	public static int validateActivationCode(String codeAsHexString) {

		String code = codeAsHexString;

		// A null or empty code returns -34 before any field is read.
		if (code == null || "".compareTo(code) == 0) {
			return -34;
		}

		byte activationCodeVersion = (byte) parseHexByte(code.substring(0, 2));
		// The first byte must be 0x38, otherwise the result is -22.
		if (activationCodeVersion != (byte) 0x38) {
			return -22;
		}

		int serialPrefix = parseHexByte(code.substring(2, 4));
		
		byte signatureAlgo = (byte) parseHexByte(code.substring(42, 44));
		// The signature byte at characters 42–43 must be one of the twelve listed values,
		// otherwise the result is -23.
		if (signatureAlgo != (byte) 0x9E && signatureAlgo != (byte) 0x1B && signatureAlgo != (byte) 0x2F
				&& signatureAlgo != (byte) 0x8B && signatureAlgo != (byte) 0x9F && signatureAlgo != (byte) 0x22
				&& signatureAlgo != (byte) 0x36 && signatureAlgo != (byte) 0x92 && signatureAlgo != (byte) 0xA6
				&& signatureAlgo != (byte) 0x1E && signatureAlgo != (byte) 0x2E && signatureAlgo != (byte) 0x8E) {
			return -23;
		}

		int otpType = parseHexByte(code.substring(46, 48));
		// The OTP type must be 0, 1, 2 or 0x0F, otherwise the result is -24.
		if (otpType != 2 && otpType != 0 && otpType != 1) {
			if (otpType != 0xF) {
				return -24;
			}
		}
		
		int pinMinLength = parseHexByte(code.substring(48, 50));
        // The minimum PIN length must be 2 to 16 inclusive, otherwise the result is -25.
        if(pinMinLength > 16 | pinMinLength < 2) {
            return -25;
        }
        byte pinCheckLevel = (byte)parseHexByte(code.substring(50, 52));
        // Casting to byte makes fields 0x80–0xFF negative, so they fail the lower bound. For
        // example, "FF" becomes -1 and gives -26.
        if (pinCheckLevel > 0x02 | pinCheckLevel < 0x00) {
            return -26;
        }
        byte pinErrorValue = (byte)parseHexByte(code.substring(52, 54));
        if (pinErrorValue > 9 | pinErrorValue < 0x00) {
            return -27;
        }
        byte waitTime = (byte)parseHexByte(code.substring(54,56));
        // The wait time must be 0–9 or exactly 15, otherwise the result is -28.
        if (((waitTime > 9 | waitTime < 0x00) & waitTime != 15) | waitTime < 0x00) {
            return -28;
        }
        int autoSwitchCodeTimeout = parseHexByte(code.substring(56,58));
        // This field stays an int, so values 0 to 200 (0xC8) pass. Anything larger gives -29.
        if (autoSwitchCodeTimeout > 200 | autoSwitchCodeTimeout < 0x00) {
            return -29;
        }
        byte secondCodeWordLength = (byte)parseHexByte(code.substring(58,60));
        byte secondCodeWordLength2 = (byte)parseHexByte(code.substring(58,60));
        byte pinErrorAction = (byte)parseHexByte(code.substring(60,62));
        if (pinErrorAction >2 | pinErrorAction < 0x00)
        {
        	return -31;
        }
        byte outputValue1 = (byte)parseHexByte(code.substring(70,72));
        // In the first output-length field, the low nibble is the digit count, where 0 means 16,
        // and the high nibble is the offset.
        int outputLength1 = parseHexByte(code.substring(72,74));
        int outputMaxLength1 = 16;
        int font1=outputLength1 & 0x0F;
        if(font1==0x00)
       	{
       		font1=0x10;
        }
        // When characters 78–79 are "02", the maximum becomes 20 and counts 1–4 are read as 17–20.
        // For example, a low nibble of 3 becomes 0x13, which is 19.
        if (code.substring(78,80).equals("02"))
        {
        	switch (font1)
        	{
        		case 0x04 : outputMaxLength1 = 20; font1=0x14; break;
        		case 0x03 : outputMaxLength1 = 20; font1=0x13; break; 
        		case 0x02 : outputMaxLength1 = 20; font1=0x12; break;
        		case 0x01 : outputMaxLength1 = 20; font1=0x11; break;
        	}
        	outputMaxLength1 = 0x14;
        }
        // The digit count must be between 4 and the maximum. A low nibble of 2 without the "02"
        // marker gives -40.
        if(font1> outputMaxLength1 | font1<4){
        	return -40;
        }
        int offset1=(parseHexByte(code.substring(72,74)) & 0xF0)>>4;
        if ((offset1>0x0A)|(offset1<0x00))
        {
        	return -45;
        }
        // The offset plus the count must fit within the maximum. For example, "A8" gives 10 + 8 =
        // 18 > 16, which returns -43.
        if (offset1+font1>outputMaxLength1)
        {
        	return -43;
        }
        // When the field at 74–75 equals 1, the offset must be 0, otherwise the result is -44.
        if (parseHexByte(code.substring(74,76)) ==1 && offset1>0)
		{
			return -44;
		}
        byte checkDigitUsed1 = (byte)parseHexByte(code.substring(76,78));
        byte signatureUsed1 = (byte)parseHexByte(code.substring(78,80));
        // The second application repeats the same checks on fields 88–99 and returns -50, -55, -53
        // and -54 for the matching failures.
        byte outputValue2 = (byte)parseHexByte(code.substring(88,90));
        int outputLength2 = parseHexByte(code.substring(90,92));
        int outputMaxLength2 = 16;
        int font2=outputLength2 & 0x0F;
        if(font2==0)
        {
        	font2=0x10;
        }
        if (code.substring(98,100).equals("02"))
		{
			switch (font2) {  
        		case 0x04 : outputMaxLength2 = 20; font2=0x14; break;
        		case 0x03 : outputMaxLength2 = 20; font2=0x13; break; 
        		case 0x02 : outputMaxLength2 = 20; font2=0x12; break;
        		case 0x01 : outputMaxLength2 = 20; font2=0x11; break;
        	}
			outputMaxLength2 = 0x14;
        }
        if(font2 > outputMaxLength2 | font2< 4){
        	return -50;
        }
        int offset2=(parseHexByte(code.substring(90, 92)) & 0xF0) >> 4;
        if ((offset2>0x0A)|(offset2<0x00))
        {
        	return -55;
        }
        if (offset2+font2>outputMaxLength2)
        {
        	return -53;
        }
        if (parseHexByte(code.substring(92,94))==1 && offset2>0)
        {
        	 return -54;
        }
        int numberOfDataFields = parseHexByte(code.substring(94,96));
        // The field at 94–95 must be 0–3 (-56), the field at 96–97 must be 0–8 (-57), and the
        // signature type at 98–99 must be 0–2 (-58).
        if(numberOfDataFields<0x00|numberOfDataFields>3)
        {
        	return -56;
        }
        numberOfDataFields = parseHexByte(code.substring(96,98));
        if(numberOfDataFields<0x00|numberOfDataFields>8)
        {
        	return -57;
        }
        byte signatureType = (byte)parseHexByte(code.substring(98,100));
        if(signatureType<0x00|signatureType>2)
        {
        	return -58;
        }
        // Characters 100–107 are checked nibble by nibble. Byte 100 must have a low nibble of 0–9
        // or F (-59) and a high nibble of 0–1 (-60). Bytes 102 and 104 must have a low nibble of
        // 0–7 and a high nibble of 0–3 (-61 to -64). Byte 106 must have a low nibble of 0–1 (-65).
        int applicationNumber = parseHexByte(code.substring(100,102)) & 0x0F;
        if((!(((applicationNumber>=0x00)&&(applicationNumber<=0x09))||applicationNumber==0x0F)))
        {
        	return -59;
        } 
        
        applicationNumber = parseHexByte(code.substring(100,102))>>4;
        if((applicationNumber<0x00)||(applicationNumber>0x01))
        {
        	return -60;
        }
    
        applicationNumber = parseHexByte(code.substring(102,104)) & 0x0F;
        if(applicationNumber<0x00||applicationNumber>0x07)
        {
        	return -61;
        }
        
        applicationNumber = parseHexByte(code.substring(102,104))>>4;
        if (applicationNumber<0x00||applicationNumber>0x03)
        {
        	return -62;
        }
        
        applicationNumber = parseHexByte(code.substring(104,106)) & 0x0F;
        if(applicationNumber<0x00||applicationNumber>0x07){
        	return -63;
        }
        
        applicationNumber = parseHexByte(code.substring(104,106))>>4;
        if(applicationNumber<0x00||applicationNumber>0x03)
        {
        	return -64;
        }
        
        applicationNumber = parseHexByte(code.substring(106,108)) & 0x0F;
        if(applicationNumber<0x00||applicationNumber>0x01)
        {
        	return -65;
        }
	return 0;
	}

	/**
	 * Uses the same layout and return codes as validateActivationCode, but checks only the
	 * version, the OTP type, the second application's output fields and the fields at 94–99. It
	 * therefore needs at least 100 characters.
	 */
	public static int validateShortCode(String codeAsHexString) {

		String code = codeAsHexString;

		if (code == null || "".compareTo(code) == 0) {
			return -34;
		}

		byte activationCodeVersion = (byte) parseHexByte(code.substring(0, 2));
		if (activationCodeVersion != (byte) 0x38) {
			return -22;
		}

		int serialPrefix = parseHexByte(code.substring(2, 4));
		
		byte signatureAlgo = (byte) parseHexByte(code.substring(42, 44));

		int otpType = parseHexByte(code.substring(46, 48));
		// Here only OTP types 0 and 0x0F are accepted.
		if (otpType != 0 && otpType != 0xF) {
			return -24;
		}
		
		int pinMinLength = parseHexByte(code.substring(48, 50));
		
        byte pinCheckLevel = (byte)parseHexByte(code.substring(50, 52)); 
        byte pinErrorValue = (byte)parseHexByte(code.substring(52, 54));
        byte waitTime = (byte)parseHexByte(code.substring(54,56));
        byte autoSwitchCodeTimeout = (byte)parseHexByte(code.substring(56,58));
        byte secondCodeWordLength = (byte)parseHexByte(code.substring(58,60));
        byte secondCodeWordLength2 = (byte)parseHexByte(code.substring(58,60));
        byte pinErrorAction = (byte)parseHexByte(code.substring(60,62));
        byte outputValue2 = (byte)parseHexByte(code.substring(88,90));
        int outputLength2 = parseHexByte(code.substring(90,92));
        int outputMaxLength2 = 16;
        int font2=outputLength2 & 0x0F;
        if(font2==0)
        {
        	font2=0x10;
        }
        if (code.substring(98,100).equals("02"))
		{
			switch (font2) {  
        		case 0x04 : outputMaxLength2 = 20; font2=0x14; break;
        		case 0x03 : outputMaxLength2 = 20; font2=0x13; break; 
        		case 0x02 : outputMaxLength2 = 20; font2=0x12; break;
        		case 0x01 : outputMaxLength2 = 20; font2=0x11; break;
        	}
			outputMaxLength2 = 0x14;
        }
        if(font2 > outputMaxLength2 | font2< 4){
        	return -50;
        }
        int offset2=(parseHexByte(code.substring(90, 92)) & 0xF0) >> 4;
        if ((offset2>0x0A)|(offset2<0x00))
        {
        	return -55;
        }
        if (offset2+font2>outputMaxLength2)
        {
        	return -53;
        }
        if (parseHexByte(code.substring(92,94))==1 && offset2>0)
        {
        	 return -54;
        }
        int numberOfDataFields = parseHexByte(code.substring(94,96));
        if(numberOfDataFields<0x00|numberOfDataFields>3)
        {
        	return -56;
        }
        numberOfDataFields = parseHexByte(code.substring(96,98));
        // Unlike the activation-code check, this field must be at least 1.
        if(numberOfDataFields<1|numberOfDataFields>8)
        {
        	return -57;
        }
        byte signatureType = (byte)parseHexByte(code.substring(98,100));
        if(signatureType<0x00|signatureType>2)
        {
        	return -58;
        }
        
	return 0;
	}
	
	/**
	 * Prints the unsigned byte value without zero padding, so 0x0A gives "0xA" and -1 gives
	 * "0xFF".
	 */
	public static String formatHexByte(byte b) {

		String ret = null;
		int aByte = 0;

		aByte = ((int) (b & 0x00FF));
		ret = Integer.toHexString(aByte);

		return "0x" + ret.toUpperCase();
	}

	// converts an ASCII hex digit into its value
	public static byte hexCharToNibble(byte hexChar) {
		// Maps digits and uppercase A–F. For example, 'C' (0x43) first gives 19, which is above 9,
		// so it becomes 0x43-'A'+10 = 12. Lowercase letters do not land in 10–15; 'c' gives 44.
		int value = (byte) (hexChar - '0');
		if (value > 9) {
			value = (byte) (hexChar - 'A' + 10);
		}
		return (byte) value;
	}

	/**
	 * Turns the first nbBytes bytes into twice as many ASCII uppercase hex digit bytes, high
	 * nibble first. For example, 0x3A gives '3','A'.
	 */
	public static byte[] expandNibbles(byte[] vec, int nbBytes) {

		byte[] intVec = new byte[nbBytes * 2];
		for (int i = 0; i < nbBytes; i++) {

			intVec[2 * i + 1] = (byte) ((vec[i] & (byte) 0x0F));
			intVec[2 * i] = (byte) (((vec[i] >> 4) & (byte) 0x0F));
		}

		for (int i = 0; i < nbBytes * 2; i++) {
			if (intVec[i] > 9) {
				// Values 10–15 get 0x30 + v + 7, so 10 lands on 0x41, which is 'A'.
				intVec[i] = (byte) (0x30 + intVec[i] + (byte) 0x07);
			} else {
				intVec[i] = (byte) (0x30 + intVec[i]);
			}
		}

		return intVec;
	}

	public static int parseHexByte(String hexByte) {

		// Reads only the first two characters, so "ABCD" gives 171. A string shorter than two
		// characters throws.
		return (Integer.parseInt(hexByte.substring(0, 2), 16));
	}

	/**
	 * Returns null for null input. Otherwise the leading byte is the total array length, so "abc"
	 * becomes {4,'a','b','c'}.
	 */
	public static byte[] toPrefixedBytes(String entry) {
		byte[] resul = null;
		byte[] tmp = null;

		if (entry == null) {
			resul = null;
		} else {
			tmp = entry.getBytes();
			resul = new byte[1 + entry.length()];
			System.arraycopy(tmp, 0, resul, 1, (short) entry.length());
			resul[0] = (byte) (entry.length() + 1);
		}

		return resul;
	}

	/**
	 * Same as toPrefixedBytes, except the leading byte is the text length alone: "abc" becomes
	 * {3,'a','b','c'}.
	 */
	public static byte[] toPrefixedBytesRaw(String entry) {
		byte[] resul = null;
		byte[] tmp = null;

		if (entry == null) {
			resul = null;
		} else {
			tmp = entry.getBytes();
			resul = new byte[1 + entry.length()];
			System.arraycopy(tmp, 0, resul, 1, (short) entry.length());
			resul[0] = (byte) (entry.length());
		}

		return resul;
	}

	public static String prefixedBytesToString(byte[] bytesIn) {
		String resul = "";

		// Reads as many bytes as the unsigned value of byte 0, starting at index 1, then trims
		// leading and trailing characters at or below space.
		resul = new String(bytesIn, 1, bytesIn[0] & 0xFF).trim();

		return resul;
	}

	public static String bytesToString(byte[] bytesIn) {
		String resul = "";

		// The length is masked with 0xFF, so only the first length mod 256 bytes are decoded. A
		// 300-byte array yields its first 44 bytes.
		resul = new String(bytesIn, 0, bytesIn.length & 0xFF).trim();

		return resul;
	}

	public static long readCounter(byte[] data, int application) {

		// Reads a big-endian unsigned 32-bit value at offset 31 for application 1 and offset 40
		// for any other value. These are the same offsets dumpStaticVector labels as the two
		// CodeWord fields.
		int startIndex = (application == 1 ? 0 : 9) + 31;

		long c1 = (((long) (data[startIndex + 0] & 0x00FF)) << 24);
		long c2 = (((long) (data[startIndex + 1] & 0x00FF)) << 16);
		long c3 = (((long) (data[startIndex + 2] & 0x00FF)) << 8);
		long c4 = (((long) (data[startIndex + 3] & 0x00FF)));

		return c1 + c2 + c3 + c4;
	}

	public static String readLongField(byte[] data, int application) {
		// Reads 4 big-endian bytes at offset 34 for application 1, or offset 42 otherwise, and
		// returns them as a decimal string.
		int startIndex = (application == 1 ? 0 : 8) + 34;
		int length = 4;
		long resul = 0;

		for (int n = 0; n < length; n++) {
			resul += (((long) (data[startIndex + n] & 0xFF)) << ((length - 1
					- n) * 8));
		}

		return Long.toString(resul);
	}

	public static String unsignedIntToDecimal(byte[] array) {
		StringBuffer sb = new StringBuffer("");
		long l = 0;
		int i = 0;

		// Any array that is not exactly 4 bytes, including null, gives "". Otherwise the value is
		// zero-padded to 10 digits, so {0,0,1,0} gives "0000000256".
		if (array != null && array.length == 4) {
			for (l = 0, i = 0; i < 4; i++) {
				l += ((long) (array[i] & 0xFF)) << (24 - i * 8) & 0xFFFFFFFFL;
			}
			sb.append(Long.toString(l));

			while (sb.length() < 10)
				sb.insert(0, "0");
		}
		return sb.toString();
	}

	public static String formatSerial(byte[] serialNumber) {
		StringBuffer resul = new StringBuffer("");

		// Needs more than 8 bytes, otherwise it returns "". The first 8 bytes become two 10-digit
		// halves, a 20-digit string in the form toEightHexBytes parses back.
		if (serialNumber == null || serialNumber.length <= 8)
			resul = new StringBuffer("");
		else {
			byte[] byteSerial1 = new byte[4];
			System.arraycopy(serialNumber, 0, byteSerial1, 0, 4);

			byte[] byteSerial2 = new byte[4];
			System.arraycopy(serialNumber, 4, byteSerial2, 0, 4);
			resul.append(VDS_Utils.unsignedIntToDecimal(byteSerial1));
			resul.append(VDS_Utils.unsignedIntToDecimal(byteSerial2));
		}
		return resul.toString();
	}

	public static String prefixedBytesToHex(byte[] bytesIn) {
		String resul = "";

		int aByte = 0;
		String hexByte = null;

		// Byte 0 counts itself, so the loop covers indices 1 to bytesIn[0]-1. For example,
		// {3,0xAB,0x01} gives "AB01".
		for (int i = 1; i < bytesIn[0]; i++) {
			aByte = ((int) (bytesIn[i] & 0x00FF));
			hexByte = Integer.toHexString(aByte);

			if (hexByte.length() == 1) {
				hexByte = "0" + hexByte;
			}
			resul = resul + hexByte.toUpperCase();
		}

		return resul;
	}

	public static String bytesToHex(byte[] bytesIn) {
		String resul = "";

		int aByte = 0;
		String hexByte = null;

		// Each byte becomes two uppercase hex digits, so {0x0A,0xFF} gives "0AFF". A null array
		// throws.
		for (int i = 0; i < bytesIn.length; i++) {
			aByte = ((int) (bytesIn[i] & 0x00FF));
			hexByte = Integer.toHexString(aByte);

			if (hexByte.length() == 1) {
				hexByte = "0" + hexByte;
			}
			resul = resul + hexByte.toUpperCase();
		}

		return resul;
	}
	
	public static String bytesToHexLower(byte[] bytesIn) {
		String resul = "";

		int aByte = 0;
		String hexByte = null;

		// Like bytesToHex but in lowercase, and a null array gives "".
		if (bytesIn != null) {
			for (int i = 0; i < bytesIn.length; i++) {
				aByte = ((int) (bytesIn[i] & 0x00FF));
				hexByte = Integer.toHexString(aByte);
	
				if (hexByte.length() == 1) {
					hexByte = "0" + hexByte;
				}
				resul = resul + hexByte;
			}
		}

		return resul;
	}

	/**
	 * Returns null for null input, and a one-element array with the whole string when del is
	 * absent. Only one character is skipped after each match, so del acts as a single character.
	 * For example, "a,,b" gives ["a","","b"], a leading ",a" gives ["","a"], and a trailing "a,"
	 * gives ["a"].
	 */
	public static String[] split(String str, String del) {
		String[] resu = null;
		int pos = 0;

		if (str == null) {
			resu = null;
		} else {
			pos = str.indexOf(del);

			if (pos == -1) {
				resu = new String[1];
				resu[0] = str;
				return resu;
			} else {
				Vector table = new Vector();

				do {
					table.addElement(str.substring(0, pos)); // [pos] not
															// included
					if (str.length() > pos + 1)
						str = str.substring(pos + 1); // skips the single-character delimiter at [pos]
					else
						str = "";
					pos = str.indexOf(del);
				} while (pos != -1);
				// A trailing empty piece is not added, which is why "a," yields one element.
				if (str != null && !"".equals(str)) {
					table.addElement(str);
				}

				resu = new String[table.size()];
				for (int i = 0; i < resu.length; i++) {
					resu[i] = (String) table.elementAt(i);
				}
			}
		}
		return (resu);
	}

	public static boolean isNumeric(String edata)
	{
		boolean retour = false;
		// Null and the empty string both count as numeric. "12a" returns false at its first
		// non-digit byte.
		if ((edata == null) || ("".compareTo(edata) == 0)) {
			retour =  true;
		}
		else
		{
			byte[] dataBytes = edata.getBytes();
			if (dataBytes.length != 0) {
				for (int i = 0; i < dataBytes.length; i++) {
					if ((dataBytes[i] < (byte) '0') | (dataBytes[i] > (byte) '9')) {
						return false;
					}
				}
				retour = true;
			}
		}
		return retour;

	}

	public static boolean isHexString(String str) {

		byte[] strBytes = null;
		boolean containsOnlyHexChar = false;
		// Null and the empty string both count as hex. Upper- and lowercase A–F are accepted.
		if (str == null || "".compareTo(str) == 0) {
			return true;
		}
		strBytes = str.getBytes();
		if (strBytes.length == 0) {
			return false;
		}

		containsOnlyHexChar = true;
		for (int i = 0; i < strBytes.length; i++) {
			if ((strBytes[i] < (byte) '0') | (strBytes[i] > (byte) '9')) {
				if ((strBytes[i] < (byte) 'A') | (strBytes[i] > (byte) 'F')) {
					if ((strBytes[i] < (byte) 'a') | (strBytes[i] > (byte) 'f')) {
						{
							containsOnlyHexChar = false;
							break;
						}
					}
				}
			}
		}

		return containsOnlyHexChar;

	}

	public static boolean hasAlarmBit(byte[] data) {

		boolean alarmBitIsSet = false;

		long c1 = VDS_Utils.readCounter(data, 1);
		long c2 = VDS_Utils.readCounter(data, 2);

		// Tests bit 15 of each counter, which is the top bit of the byte at offset 33 or 42.
		alarmBitIsSet = (c1 & 0x8000) == 0x8000 || (c2 & 0x8000) == 0x8000;

		return alarmBitIsSet;

	}

	/**
	 * XORs four consecutive 8-byte blocks of the first 32 bytes into one 8-byte value. data needs
	 * at least 32 bytes. Four identical blocks fold to all zeros.
	 */
	public static byte[] xorFold(byte[] data) {
		byte[] foldedData = new byte[8];

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 8; j++) {
				foldedData[j] = (byte) (foldedData[j] ^ data[i * 8 + j]);
			}
		}
		return foldedData;
	}

	/**
	 * Both inputs are uppercased and concatenated with xtp_cstr first, then passed to
	 * VDS_Crypto.digestString with length 32. The result is folded to 8 bytes and returned as 16
	 * uppercase hex characters.
	 */
	public static String computeDigest(String otpc_cstr, String xtp_cstr) {
		String otpc_cstr_c = otpc_cstr.toUpperCase();
		String xtp_cstr_c = xtp_cstr.toUpperCase();

		return VDS_Utils.bytesToHexLower(VDS_Utils.xorFold(VDS_Crypto
				.digestString(xtp_cstr_c + otpc_cstr_c, VDS_Crypto.ALGORITHM_5,
						32))).toUpperCase();
	}

	public static String computeOtp(String msg) {
		String otp = null;
		// The digest must have at least 20 bytes, because bytes 0–19 are read below.
		byte digest[] = VDS_Crypto.digestString(msg, VDS_Crypto.ALGORITHM_5, 20);

		byte[] foldedData = new byte[8];
		for (int i = 0; i < 8; i++) {
			foldedData[i] = digest[i];
		}

		// The first 8 bytes are XORed with the next 8.
		for (int i = 0; i < 8; i++) {
			foldedData[i] = (byte) (foldedData[i] ^ digest[i + 8]);
		}

		// Folds in the nibbles of bytes 16–19 with overlap. Byte 0 gets the high nibble of byte
		// 16, bytes 1–3 each get one low and one high nibble, and byte 4 gets the low nibble of
		// byte 19.
		for (int j = 0; j < 4; j++) {
			foldedData[j] = (byte) (foldedData[j] ^ ((digest[j + 16] >> 4) & 0xF));
			foldedData[j + 1] = (byte) (foldedData[j + 1] ^ (digest[j + 16] & 0xF));
		}

		// The result is 16 lowercase hex characters.
		otp = VDS_Utils.bytesToHexLower(foldedData);

		return otp;
	}

	/**
	 * Like computeDigest, but the message is hashed as given, with no uppercasing or
	 * concatenation.
	 */
	public static String computeSignature(String msg) {
		String signature = null;
		byte digest[] = VDS_Crypto
				.digestString(msg, VDS_Crypto.ALGORITHM_5, 32);

		// Folding
		digest = xorFold(digest);

		signature = VDS_Utils.bytesToHexLower(digest).toUpperCase();
		return signature;
	}


	/**
	 * Each character pair is parsed in either case. An odd final character is ignored, so "0A1"
	 * gives {0x0A}.
	 */
	public static byte[] hexToBytes(String hexString) {
		int hexStrLen = hexString.length();
		int byteArrayLen = hexStrLen / 2;

		byte[] byteArray = new byte[byteArrayLen];

		int n = 0;
		for (n = 0; n <= byteArrayLen - 1; n++) {
			long longVal = Long.parseLong(hexString.substring(n * 2, n * 2 + 2),
					16);
			byteArray[n] = (byte) (longVal & 0xff);
		}
		return byteArray;
	}

	public static byte[] hexStringToBytes(String hexStr, int length) {

		char[] hexChars = hexStr.toCharArray();

		char[] temp = new char[length];

		byte[] bytes = new byte[length / 2];

		// hexStr must have at least length characters, otherwise arraycopy throws.
		System.arraycopy(hexChars, 0, temp, 0, length);
		int n;
		for (n = 0; n < length; n++) {
			if (temp[n] > '9')
				temp[n] = (char) (temp[n] - 'A' + 10);
			else
				temp[n] = (char) (temp[n] - '0');
		}

		for (n = 0; n < length / 2; n++) {
			// For example, "1F" gives 1 and 15, and (1<<4)+15 = 0x1F. The byte cast keeps only the
			// low 8 bits of the sum.
			bytes[n] = (byte) (((temp[n * 2] << 4) & (byte) 0xF0) + (temp[n * 2 + 1] & (byte) 0x0F));
		}
		return bytes;
	}

	/**
	 * Repeats unit and cuts it to exactly length characters, so "ab" with 5 gives "ababa". An
	 * empty unit gives "".
	 */
	public static String repeatToLength(String unit, int length) {

		String res = "";
		String aUnit = unit;
		int unitLen = unit.length();
		int multCnt = 0;
		int rest = 0;
		if (unitLen == 0) {
			return "";
		} else {

			multCnt = length / unitLen;
			for (int i = 1; i <= multCnt; i++) {
				res = res + aUnit;
			}
			rest = length - unitLen * multCnt;

			return res + aUnit.substring(0, rest);

		}
	}

	public static String padTwoDigits(String str) {
		// Only one-character strings are padded, so "7" gives "07" while "" and "123" are
		// unchanged.
		if (str.length() == 1) {
			str = "0" + str;
		}
		return str;
	}

	// Converts a 20-digit decimal string (two 10-digit halves)
	// into 8 bytes, 4 bytes per half
    public static byte[] toEightHexBytes(String strVal) {
    	long resul_pos = 0, resul = 0;
		byte[] bytesOut = new byte[8];

		// Needs at least 20 characters. Each half keeps only its low 32 bits, so "0000000256"
		// gives 00 00 01 00. A non-decimal half throws NumberFormatException.
		String strValPos = strVal.substring(0, 10);
		String strValNeg = strVal.substring(10, 20);

		try {
			resul_pos = Long.parseLong(strValPos, 10);
			resul = Long.parseLong(strValNeg, 10);
		} catch (NumberFormatException nfe) {
			System.err.println("from_20DEC_2_To_8HEX throws:");
			nfe.printStackTrace();
			// The exception is logged to standard error and then rethrown to the caller.
			throw nfe;
		}

		for (int i = 0; i < 4; i++) {
			// Each half is written big-endian: bytes 0–3 come from the first ten digits and bytes
			// 4–7 from the second ten.
			bytesOut[i] = (byte) ((resul_pos >> ((3 - i) * 8)) & 0xFF);
			bytesOut[i + 4] = (byte) ((resul >> ((3 - i) * 8)) & 0xFF);
		}
		
    	return bytesOut;        
    }


	/**
	 * Joins the groups that regEx matches in key with separator, e.g. "12345678" with "\\d{4}"
	 * and "-" gives "1234-5678". Characters no group matches are dropped.
	 */
	public static String formatKey(String key, String regEx, String separator) {
		StringBuffer sb = new StringBuffer();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(regEx).matcher(key);
		while (m.find()) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(m.group());
		}
		return sb.toString();
	}

	public static String formatDate(Calendar date, String datePattern) {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(datePattern);
		// The formatter takes the calendar's own zone, so a GMT calendar prints GMT time whatever
		// the default zone is.
		format.setTimeZone(date.getTimeZone());
		return format.format(date.getTime());
	}

	public static Calendar toCalendar(long time) {
		// The calendar uses the default zone and locale.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal;
	}

	public static byte[] extractBytes(byte[] src, int howMuch) {
		byte[] bytes = new byte[howMuch];
		// Copies the first howMuch bytes. It throws if src is shorter than howMuch.
		System.arraycopy(src, 0, bytes, 0, howMuch);
		return bytes;
	}

	public static int computeHash(String source) {
		// Returns the 32-bit String.hashCode, which can be negative.
		return source.hashCode();
	}

	// Clears the sign bit, so the result is never negative.
	public static long normalizeLong(long localValue) {
		// For example, -1 becomes 9223372036854775807.
		return localValue & 0x7FFFFFFFFFFFFFFFL;
	}

	// Digits only: a sign or any other character gives -1.
	public static long parseLong(String decimal) {
		long value = 0;
		// An empty string returns 0. Each digit shifts the running value one decimal place, so
		// "123" builds 1, 12, 123.
		for (int i = 0; i < decimal.length(); i++) {
			char c = decimal.charAt(i);
			if (c < '0' || c > '9') {
				return -1;
			}
			value = value * 10 + (c - '0');
		}
		return value;
	}

	public static boolean isValidBytes(byte[] abBytes) {
		// Returns true when every byte is in 0–127, and also for an empty array.
		for (int i = 0; i < abBytes.length; i++) {
			if (abBytes[i] < 0) {
				return false;
			}
		}
		return true;
	}

	public static String bytesToText(byte[] abBytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < abBytes.length; i++) {
			// Bytes at or above 0x80 are negative and are dropped, so {0x41,0xC3,0x42} gives "AB".
			if (abBytes[i] >= 0) {
				sb.append((char) abBytes[i]);
			}
		}
		return sb.toString();
	}
}
