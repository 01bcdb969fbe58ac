/*
 * Builds the shared HexAlphabet once in a static block and encodes each byte as two hexadecimal
 * characters. The decode table maps each of the 16 encoding bytes back to its index and holds -1
 * everywhere else. HexAlphabet.decode reads that table.
 */
package app.codec.base;

import errors.RelayConfig;

import java.io.ByteArrayOutputStream;

public abstract class HexCodec {
   public static final HexAlphabet HEX;

   static {
      HexAlphabet alphabet = new HexAlphabet();
      alphabet.encodeTable = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
      byte[] table = new byte[128];
      alphabet.decodeTable = table;

      for(int i = 0; i < table.length; ++i) {
         table[i] = -1;
      }

      for(int i = 0; i < alphabet.encodeTable.length; ++i) {
         // Every encodeTable entry is below 128, so it can index the 128-slot table directly.
         table[alphabet.encodeTable[i]] = (byte)i;
      }

      // Upper-case digits decode like lower-case ones
      alphabet.decodeTable[65] = alphabet.decodeTable[97];
      alphabet.decodeTable[66] = alphabet.decodeTable[98];
      alphabet.decodeTable[67] = alphabet.decodeTable[99];
      alphabet.decodeTable[68] = alphabet.decodeTable[100];
      alphabet.decodeTable[69] = alphabet.decodeTable[101];
      alphabet.decodeTable[70] = alphabet.decodeTable[102];
      HEX = alphabet;
   }

   /**
    * Works through data in chunks of up to 36 bytes, which exactly fill the 72-byte chunk, writing
    * the high nibble first; e.g. the byte -1 becomes encodeTable[15] twice. Any failure is wrapped
    * in RelayConfig with code 2.
    */
   public static byte[] encode(byte[] data, int length) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      try {
         HexAlphabet alphabet = HEX;
         byte[] chunk = new byte[72];
         int offset = 0;

         while(length > 0) {
            int count = Math.min(36, length);
            int end = offset + count;
            int written = 0;

            while(offset < end) {
               byte value = data[offset];
               byte[] table = alphabet.encodeTable;
               chunk[written] = table[(value & 255) >>> 4];
               chunk[written + 1] = table[value & 15];
               written += 2;
               ++offset;
            }

            out.write(chunk, 0, written);
            length -= count;
            offset = end;
         }
      } catch (Exception e) {
         throw new RelayConfig("exception encoding Hex string: " + e.getMessage(), e, 2);
      }

      return out.toByteArray();
   }
}
