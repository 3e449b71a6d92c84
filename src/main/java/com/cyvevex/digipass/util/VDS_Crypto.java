package com.cyvevex.digipass.util;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Class used for crypto operations.
 */
public class VDS_Crypto
{
   /**
    * DES CBC encryption, used by {@link #processCipher}.
    */
   public static final byte MECHANISM_DES_ENCRYPT  = (byte) 0x00;
   /**
    * DES CBC decryption, used by {@link #processCipher}.
    */
   public static final byte MECHANISM_DES_DECRYPT  = (byte) 0x01;
   /**
    * 3DES CBC encryption, used by {@link #processCipher}.
    */
   public static final byte MECHANISM_3DES_ENCRYPT = (byte) 0x08;
   /**
    * 3DES CBC decryption, used by {@link #processCipher}.
    */
   public static final byte MECHANISM_3DES_DECRYPT = (byte) 0x09;

   public static final short ALGORITHM_4         = 0x04;
   public static final short ALGORITHM_5         = 0x05;
   public static final short ALGORITHM_3         = 0x03;

   public static final byte MECHANISM_DES_ECB    = (byte) 0x10;
   public static final byte MECHANISM_DES_CBC    = (byte) 0x11;
   public static final byte MECHANISM_3DES_ECB   = (byte) 0x12;
   public static final byte MECHANISM_3DES_CBC   = (byte) 0x13;
   public static final byte MECHANISM_AES_ECB     = (byte) 0x14;
   public static final byte MECHANISM_AES_CBC     = (byte) 0x15;

   /**
    * Returns the least significant byte of the sum of bytes in the specified range, modulo 255.
    * 
    * @param hexString
    *           HexString to process.
    * @param len
    *           Number of bytes to sum.
    * @return Sum.
    */
   public static byte sumBytesMod255(String hexString, int len)
   {
	   byte[] ab = VDS_Utils.hexStringToBytes(hexString, hexString.length());
	   byte bt = (byte) 0x00;
	   for(int i = 0; i<len; i++)
	   {
		   bt = (byte)(((0xFF & bt) + (0xFF & ab[i])) % 0xFF);
	   }
	   return bt;
   }

   /**
    * Returns the least significant byte of the sum of bytes in the specified range, modulo 255.
    * 
    * @param ab
    *           byte array to process.
    * @param offset
    *           Number of bytes to sum.
    * @return Sum.
    */
   public static byte sumBytesMod255(byte[] ab, int offset)
   {
      int sum = 0;
      for (int i = 0; i < offset; i++)
      {
         sum = (sum + (0xFF & ab[i])) % 0xFF;
      }
      return (byte) (0xFF & sum);
   }

   /**
    * Computes a hash (Luhn checksum) for the given value.
    * 
    * @param value
    *           Value to use as input for hash computation.
    * @return Hash value.
    */
   public static int luhnMod32(String value)
   {
      // First byte holds the number of digits that follow.
      byte[] abBytes = VDS_Utils.toPrefixedBytesRaw(value);
      boolean alternate = true;
      int sum = 0;
      final byte LUHN_MULT = (byte) '2';
      for (int i = 1; i <= abBytes[0]; i++)
      {
         int val = abBytes[i] - '0';
         if (alternate)
         {
            val *= LUHN_MULT - '0';
            if (val > ('9' - '0'))
            {
               val -= '9' - '0';
            }
         }
         sum += val;
         alternate = !alternate;
      }
      return (sum % 32);
   }

   /**
    * Method to check the cipher key array and data array length.
    * 
    * @param mechanism the cipher mechanism.
    * @param key the cipher key.
    * @param data the data to cipher.
    */
   private static void checkCipherArgs(byte mechanism, byte[] key, byte[] data)
   {
       if (mechanism != MECHANISM_DES_ECB && mechanism != MECHANISM_DES_CBC && mechanism != MECHANISM_3DES_ECB && 
               mechanism != MECHANISM_3DES_CBC && mechanism != MECHANISM_AES_ECB && mechanism != MECHANISM_AES_CBC)
       {
           throw new IllegalArgumentException("Mechanism not managed, use DES_ECB, DES_CBC, DES3_ECB, DES3_CBC, AES_ECB or AES_CBC");
       }
       
       switch (mechanism)
       {
       case MECHANISM_DES_ECB:
       case MECHANISM_DES_CBC:
           if (key == null || key.length != 8)
           {
               throw new IllegalArgumentException("Cipher key must be 8 bytes array for DES cipher");
           }
           if (data == null || data.length % 8 != 0)
           {
               throw new IllegalArgumentException("Array to process must be 8 bytes multiple for 3DES cipher");
           }
           break;
       case MECHANISM_3DES_ECB:
       case MECHANISM_3DES_CBC:
           if (key == null || (key.length != 16 && key.length != 24))
           {
               throw new IllegalArgumentException("Cipher key must be 16/24 bytes array for 3DES cipher");
           }
           if (data == null || data.length % 8 != 0)
           {
               throw new IllegalArgumentException("Array to process must be 8 bytes multiple for 3DES cipher");
           }
           break;
       default :
           if (key == null || (key.length != 16 && key.length != 24 && key.length != 32))
           {
               throw new IllegalArgumentException("Cipher key must be 16/24/32 bytes array for AES cipher");
           }
           if (data == null || data.length % 16 != 0)
           {
               throw new IllegalArgumentException("Array to process must be 16 bytes multiple for AES cipher");
           }
           break;
       }
   }
   
   public static byte[] processCipher(byte mechanism, byte[] key, byte[] data, byte[] icv)
   {
      byte cipherAlgo;
      byte operation;

      switch (mechanism)
      {
      case VDS_Crypto.MECHANISM_3DES_DECRYPT:
      default:
         cipherAlgo = MECHANISM_3DES_CBC;
         operation = 0;
         break;

      case VDS_Crypto.MECHANISM_3DES_ENCRYPT:
         cipherAlgo = MECHANISM_3DES_CBC;
         operation = 1;
         break;

      case VDS_Crypto.MECHANISM_DES_DECRYPT:
         cipherAlgo = MECHANISM_DES_CBC;
         operation = 0;
         break;

      case VDS_Crypto.MECHANISM_DES_ENCRYPT:
         cipherAlgo = MECHANISM_DES_CBC;
         operation = 1;
         break;
      }
      if (mechanism == VDS_Crypto.MECHANISM_DES_DECRYPT || mechanism == VDS_Crypto.MECHANISM_DES_ENCRYPT)
      {
         if (key.length != 8)
         {
            byte[] tmp = new byte[8];
            System.arraycopy(key, 0, tmp, 0, tmp.length);
            key = tmp;
         }
      }     
      return runCipher(operation == 1, cipherAlgo, key, icv, data);
   }

   public static byte[] buildCheckedBlock(int indexer, String sns, String dv)
   {
      // Hash the concatenated inputs and append a checksum byte.
      String str = indexer + sns + dv;
      byte[] buffer = new byte[17];
      byte[] hashedStr = digestString(str, VDS_Crypto.ALGORITHM_4, 20);
      System.arraycopy(hashedStr, 0, buffer, 0, 16);
      buffer[16] = VDS_Crypto.sumBytesMod255(buffer, 16);
      return buffer;
   }
   /**
    * Computes a hash using the required algorithm.
    * 
    * @param source
    *           String to hash.
    * @param algorithm
    *           Hashing algorithm.
    * @return Resulting hash.
    */
   public static byte[] digestString(String source, int algorithm, int outLength)
   {
      return digestBytes(source.getBytes(), algorithm, outLength);
   }

   private static byte[] runCipher(boolean encrypt, byte mechanism, byte[] key, byte[] iv, byte[] src)
   {
	   BlockCipher cipherEngine;
	   CipherParameters keyParam;
	   boolean isCbcMode;

	   switch(mechanism)
	   {
	   	case MECHANISM_AES_ECB:
	   	case MECHANISM_AES_CBC:
	   	default:
	   		cipherEngine = new AESEngine();
	   		break;
	   	case MECHANISM_3DES_ECB:
	   	case MECHANISM_3DES_CBC:
	   		cipherEngine = new DESedeEngine();
            break;
	   	case MECHANISM_DES_ECB:
	   	case MECHANISM_DES_CBC:
	   		cipherEngine = new DESEngine();
            break;
	   }
	   isCbcMode = (mechanism == MECHANISM_AES_CBC || mechanism == MECHANISM_3DES_CBC || mechanism == MECHANISM_DES_CBC);
	   byte[] dst = new byte[src.length];
	   keyParam = new KeyParameter(key);
	   if (iv != null)
	   {
	       keyParam = new ParametersWithIV(keyParam, iv);
	   }
       if (!isCbcMode)
	   {
            BufferedBlockCipher cipher = new BufferedBlockCipher(cipherEngine);
            cipher.init(encrypt, keyParam);
            cipher.processBytes(src, 0, src.length, dst, 0);
	   }
	   else
	   {
	       CBCBlockCipher cipher = new CBCBlockCipher(cipherEngine);
	       cipher.init(encrypt, keyParam);

	       for (int offset = 0; offset < dst.length; )
	       {
	            offset += cipher.processBlock(src, offset, dst, offset);
	       }
	   }
	   return dst;
   }

   /**
    * Computes a hash using the required algorithm.
    * 
    * @param source
    *           Byte array to hash.
    * @param algorithm
    *           Hashing algorithm.
    * @return Resulting hash.
    */
   public static byte[] digestBytes(byte[] source, int algorithm, int outLength)
   {
      Digest digester;
      byte[] result = new byte[outLength];
      // Instantiate the right hashing algorithm.
      switch (algorithm)
      {
      case VDS_Crypto.ALGORITHM_3:
         digester = new MD5Digest();
         break;
      case VDS_Crypto.ALGORITHM_4:
         digester = new SHA1Digest();
         break;
      case VDS_Crypto.ALGORITHM_5:
         digester = new SHA256Digest();
         break;
      default:
         digester = new SHA1Digest();
         break;
      }
      // Execute hashing and copy only the required bytes of the
      // prepared hash.
      byte[] bfrHashed = new byte[digester.getDigestSize()];

      // first arg is the array to put into digester (input)
      digester.update(source, 0, source.length);
      // second arg is array were processed data is stored (output)
      digester.doFinal(bfrHashed, 0);
      System.arraycopy(bfrHashed, 0, result, 0, outLength);
      return result;
   }

   public static byte[] embedDigest(byte[] key, String checkedBlock)
   {
      byte[] mac = digestString(checkedBlock, VDS_Crypto.ALGORITHM_5, 8);
      DESParameters.setOddParity(mac);
      System.arraycopy(mac, 0, key, 5, 8);
      return key;
   }

   /**
    * Returns the least significant byte of the sum of all bytes decoded from a Hex String passed as an input parameter, modulo 255.
    * 
    * @param hexString
    *           HexString to process.
    * @return Sum.
    */
   public static byte sumAllBytesMod255(String hexString)
   {
	   byte[] ab = VDS_Utils.hexStringToBytes(hexString, hexString.length());
	   byte bt = (byte) 0x00;
	   for(int i = 0; i<ab.length; i++)
	   {
		   bt = (byte)(((0xFF & bt) + (0xFF & ab[i])) % 0xFF);
	   }
	   return bt;
   }

   /**
    * Computes an hash code for the given string. The resulting hash code is a decimal string of max length.
    * 
    * @param text
    *           String to process.
    * @param maxLength
    *           Max length of the rendering.
    * @return Hash code.
    */
   public static String hashCodeDigits(String text, int maxLength)
   {
      String value = VDS_Utils.prefixedBytesToString(VDS_Utils.toPrefixedBytesRaw(text));
      int hashValue = value.hashCode();

      String hashCode;
      if (hashValue < 0)
      {
         hashCode = Long.toString(-(long) hashValue);
      }
      else
      {
         hashCode = Integer.toString(hashValue);
      }

      // Sets correct length
      if (hashCode.length() > maxLength)
      {
         hashCode = hashCode.substring(0, maxLength);
      }

      return hashCode;
   }

   /**
    * Computes a hash using the required algorithm and converts it in hexadecimal string form.
    * 
    * @param source
    *           String to process.
    * @param algorithm
    *           Hashing algorithm.
    * @param length
    *           Length of the requested hexadecimal string.
    * @return Resulting hexadecimal string.
    */
   public static String digestToHex(String source, int algorithm, int length)
   {
      return VDS_Utils.bytesToHex(digestString(source, algorithm, length / 2));
   }

   /**
    * Encrypt data using the specified mechanism and cryptographic key.
    * 
    * @param mechanism Cipher mechanism; can only be <code>MECHANISM_DES_ECB, MECHANISM_DES_CBC, MECHANISM_3DES_ECB, MECHANISM_3DES_CBC, MECHANISM_AES_ECB, MECHANISM_AES_CBC</code>.
    * @param key Key to be used for encryption (binary)
    * @param iv initialization vector; can be <code>null</code>.
    * @param data Binary data to encrypt
    * @return Binary data that has been encrypted.
    */
   public static byte[] encryptData(byte mechanism, byte[] key, byte[] iv, byte[] data)
   {
       checkCipherArgs(mechanism, key, data);
       return runCipher(true, mechanism, key, iv, data);
   }
   
   /**
    * Decrypt data using the specified mechanism and cryptographic key.
    * 
    * @param mechanism Cipher mechanism; can only be <code>MECHANISM_DES_ECB, MECHANISM_DES_CBC, MECHANISM_3DES_ECB, MECHANISM_3DES_CBC, MECHANISM_AES_ECB, MECHANISM_AES_CBC</code>.
    * @param key Key to be used for decryption (binary)
    * @param iv Initialization vector; can be <code>null</code>.
    * @param data binary data of data to decrypt
    * @return binary data that has been decrypted
    */
   public static byte[] decryptData(byte mechanism, byte[] key, byte[] iv, byte[] data)
   {
       checkCipherArgs(mechanism, key, data);
       return runCipher(false, mechanism, key, iv, data);
   }
}
