/*
 * Turns hexadecimal text back into bytes through the 128-entry decodeTable that HexCodec's static
 * setup fills.
 */
package app.codec.base;

import java.io.IOException;

public final class HexAlphabet {
   public byte[] encodeTable;
   public byte[] decodeTable;

   /**
    * Reads length digits starting at index 1 of hex, two per output byte, and needs hex to hold at
    * least length + 1 characters; otherwise it throws IndexOutOfBoundsException. E.g. a
    * 9-character string with length 8 yields 4 bytes.
    */
   public byte[] decode(String hex, int length) {
      try {
         byte[] table = this.decodeTable;
         if (length >= 0) {
            int remaining = hex.length() - length;
            // Digits are read starting at index 1
            int position = 1;
            if (1 <= remaining) {
               if ((length & 1) != 0) {
                  throw new IOException("a hexadecimal encoding must have an even number of characters");
               }

               int size = length >>> 1;
               byte[] result = new byte[size];

               for(int index = 0; index < size; ++index) {
                  byte high = table[hex.charAt(position)];
                  // A -1 entry for either digit makes value negative, because -1 shifted left by 4
                  // stays negative and or-ing keeps the sign bit, so one check covers both
                  // characters.
                  int value = table[hex.charAt(position + 1)] | high << 4;
                  position += 2;
                  if (value < 0) {
                     throw new IOException("invalid characters encountered in Hex string");
                  }

                  result[index] = (byte)value;
               }

               return result;
            }
         }

         throw new IndexOutOfBoundsException("invalid offset and/or length specified");
      } catch (Throwable thrown) {
         // The catch converts nothing, since rethrow passes every throwable on unchanged,
         // including the checked IOException.
         throw rethrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
      throw (T) thrown;
   }
}
