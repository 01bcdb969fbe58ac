/*
 * Encodes bytes into a 64-symbol text form in four-character groups, and also serves as a
 * four-byte value holder. The constructor picks the role. Kind 1 allocates a 4-byte array that
 * setFromLong fills. Any other kind installs the 64-entry table that encode indexes with 6-bit
 * values. encode hands its output to the caller's stream one chunk at a time.
 */
package app.codec.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class BufferHolder {
   /**
    * Holds either the 64-entry symbol table or a 4-byte value, depending on the constructor's
    * kind, and both roles use this one field.
    */
   public final byte[] alphabet;

   /**
    * Reads bytes 0 to length-1 of data in chunks of up to 54 bytes, so each chunk yields at most
    * 72 characters and fits chunk exactly; e.g. 100 bytes become chunks of 54 and 46 and produce
    * 72 + 64 characters. The return value comes from the final offset: (100 + 2) / 3 * 4 = 136.
    */
   public int encode(byte[] data, int length, ByteArrayOutputStream out) throws IOException {
      byte[] chunk = new byte[72];
      int offset = 0;

      while(length > 0) {
         int count = Math.min(54, length);
         int end = offset + count;
         int tripleEnd = end - 2;
         int written = 0;
         int position = offset;

         while(position < tripleEnd) {
            byte first = data[position];
            int second = data[position + 1] & 255;
            byte third = data[position + 2];
            position += 3;
            chunk[written] = this.alphabet[first >>> 2 & 63];
            // Each 3-byte group splits into four 6-bit indexes, and masking with 63 drops the sign
            // bits that Java bytes carry when shifted.
            chunk[written + 1] = this.alphabet[(first << 4 | second >>> 4) & 63];
            chunk[written + 2] = this.alphabet[(second << 2 | (third & 255) >>> 6) & 63];
            chunk[written + 3] = this.alphabet[third & 63];
            written += 4;
         }

         // Pad the trailing one or two bytes with '='
         int leftover = count - (position - offset);
         if (leftover == 1) {
            int value = data[position] & 255;
            chunk[written] = this.alphabet[value >>> 2 & 63];
            chunk[written + 1] = this.alphabet[value << 4 & 63];
            chunk[written + 2] = 61;
            chunk[written + 3] = 61;
            written += 4;
         } else if (leftover == 2) {
            int value = data[position] & 255;
            int next = data[position + 1] & 255;
            chunk[written] = this.alphabet[value >>> 2 & 63];
            chunk[written + 1] = this.alphabet[(value << 4 | next >>> 4) & 63];
            chunk[written + 2] = this.alphabet[next << 2 & 63];
            chunk[written + 3] = 61;
            written += 4;
         }

         out.write(chunk, 0, written);
         length -= count;
         offset = end;
      }

      return (offset + 2) / 3 * 4;
   }

   public void formatHex() {
      String.format("%02x%02x%02x%02x", this.alphabet[0], this.alphabet[1], this.alphabet[2], this.alphabet[3]);
   }

   public void setFromLong(long value) {
      // Stores the low 32 bits with the least significant byte first; e.g. 0x01020304 leaves 4, 3,
      // 2, 1 in entries 0 to 3.
      this.alphabet[0] = (byte)((int)(value & 255L));
      this.alphabet[1] = (byte)((int)(value >> 8 & 255L));
      this.alphabet[2] = (byte)((int)(value >> 16 & 255L));
      this.alphabet[3] = (byte)((int)(value >> 24 & 255L));
   }

   public BufferHolder(int kind) {
      switch(kind) {
      case 1:
         this.alphabet = new byte[4];
         break;
      default:
         this.alphabet = new byte[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};
         byte[] decodeTable = new byte[128];
         int index = 0;

         // Every one of the 128 slots starts at -1, meaning no symbol, before each table entry
         // records its own index.
         for(int i = 0; i < 128; ++i) {
            decodeTable[i] = -1;
         }

         while(true) {
            byte[] table = this.alphabet;
            if (index >= table.length) {
               return;
            }

            decodeTable[table[index]] = (byte)index;
            ++index;
         }
      }

   }
}
