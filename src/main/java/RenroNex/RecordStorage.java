/*
 * Holds a whole save in record 1 of a record store as one in-memory byte buffer with a single
 * position for reads and writes. open loads the record into the buffer or creates it. The read and
 * write methods move the position through the buffer in DataInputStream and DataOutputStream
 * formats, and close writes the bytes up to size back to record 1. Mode bits gate the calls: 1
 * allows reads, 2 allows writes, 4 creates the store when it is absent. Reads and writes share a
 * position that starts at 0, so writing after open overwrites from the start.
 */
package RenroNex;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {
   private RecordStore store;
   /**
    * Reading without bit 1 or writing without bit 2 throws IOException.
    */
   private int mode;
   private byte[] buffer;
   private int position;
   /**
    * Number of valid bytes in the buffer; only writes make it grow, and close saves exactly this
    * many.
    */
   private int size;

   public final boolean open(String name, int mode) {
      // Closing first saves and releases any store this object opened earlier.
      this.close();
      // The character '0' is appended to every store name, and deleteStore appends the same
      // suffix, so callers pass the bare name to both.
      name = name + 0;
      this.mode = mode;

      try {
         if((mode & 4) != 0) {
            this.store = RecordStore.openRecordStore(name, true);
            if(this.store.getNumRecords() > 0) {
               this.buffer = new byte[this.store.getRecordSize(1)];
               this.size = this.store.getRecord(1, this.buffer, 0);
            } else {
               this.buffer = new byte[1024];
               // A one-byte record is added so that record 1 exists for close to overwrite; size
               // stays 0, so that byte is never read back.
               this.store.addRecord(this.buffer, 0, 1);
            }
         } else {
            // Without the create bit, a missing store throws RecordStoreException and open returns
            // false.
            this.store = RecordStore.openRecordStore(name, false);
            this.buffer = new byte[this.store.getRecordSize(1)];
            this.size = this.store.getRecord(1, this.buffer, 0);
         }

         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }

   public final void close() {
      if(this.store != null) {
         if(this.store != null) {
            try {
               // The buffer is written back on every close, whatever the mode, so a read-only
               // session also rewrites record 1.
               this.store.setRecord(1, this.buffer, 0, this.size);
            } catch (InvalidRecordIDException e) {
               e.printStackTrace();
            } catch (RecordStoreNotOpenException e) {
               e.printStackTrace();
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }
         }

         try {
            this.store.closeRecordStore();
            this.store = null;
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }

      // State is reset even when no store was open, leaving the object ready for another open.
      this.mode = 0;
      this.buffer = null;
      this.position = 0;
      this.size = 0;
   }

   public static boolean deleteStore(String name) {
      try {
         RecordStore.deleteRecordStore(name + 0);
         return true;
      } catch (RecordStoreException ex) {
         return false;
      }
   }

   private int readByte() throws IOException {
      if(this.store != null && (this.mode & 1) != 0) {
         // Returns -1 at the end of the data instead of throwing; the public readers turn that
         // into EOFException.
         return this.position >= this.size?-1:this.buffer[this.position++] & 255;
      } else {
         throw new IOException();
      }
   }

   public final boolean readBoolean() throws IOException {
      int value = this.readByte();
      if(value < 0) 
         throw new EOFException();
      else
         return value != 0;
   }

   public final int readInt() throws IOException {
      int b0 = this.readByte();
      int b1 = this.readByte();
      int b2 = this.readByte();
      int b3 = this.readByte();
      if((b0 | b1 | b2 | b3) < 0) {
         throw new EOFException();
      } else {
         // Big-endian: bytes 00 00 01 2C give 300.
         return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
      }
   }

   public final String readUTF() throws IOException {
      int high = this.readByte();
      int low = this.readByte();
      if((high | low) < 0) {
         throw new EOFException();
      } else {
         // The two-byte prefix is the encoded length in bytes, not the character count.
         int length = (high << 8) + low;
         char[] chars = new char[length];
         byte[] bytes = new byte[length];
         int pos = 0;
         int charCount = 0;
         int count = length;
         int offset = 0;
         if(this.store != null && (this.mode & 1) != 0) {
            if(offset >= 0 && count >= 0 && offset + count <= bytes.length && offset + count >= 0) {
               if(count != 0) {
                  // The whole encoded body must already be in the buffer; if not, EOFException is
                  // thrown before any decoding.
                  if(this.size - this.position < count) {
                     throw new EOFException();
                  }

                  System.arraycopy(this.buffer, this.position, bytes, offset, count);
                  this.position += count;
               }

               while(pos < length) {
                  int current;
                  // The high nibble of the lead byte sets the sequence length: 0 to 7 one byte, 12
                  // or 13 two bytes, 14 three bytes; anything else is rejected.
                  switch((current = bytes[pos] & 255) >> 4) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                     ++pos;
                     chars[charCount++] = (char)current;
                     break;
                  case 12:
                  case 13:
                     if((pos += 2) > length) {
                        throw new UTFDataFormatException();
                     }

                     byte next;
                     if(((next = bytes[pos - 1]) & 192) != 128) {
                        throw new UTFDataFormatException();
                     }

                     // Example: bytes C3 A9 give (3 << 6) | 41 = 233, the character é.
                     chars[charCount++] = (char)((current & 31) << 6 | next & 63);
                     break;
                  case 14:
                     if((pos += 3) > length) {
                        throw new UTFDataFormatException();
                     }

                     byte second;
                     byte third;
                     if(((second = bytes[pos - 2]) & 192) != 128 || ((third = bytes[pos - 1]) & 192) != 128) {
                        throw new UTFDataFormatException();
                     }

                     chars[charCount++] = (char)((current & 15) << 12 | (second & 63) << 6 | third & 63);
                     break;
                  default:
                     throw new UTFDataFormatException();
                  }
               }

               return new String(chars, 0, charCount);
            } else {
               throw new IndexOutOfBoundsException();
            }
         } else {
            throw new IOException();
         }
      }
   }

   private void writeByte(int value) throws IOException {
      if(this.store != null && (this.mode & 2) != 0) {
         if(this.position >= this.buffer.length) {
            // A full buffer grows to 1024 bytes past the position, and only the first size bytes
            // are copied over.
            byte[] grown = new byte[this.position + 1024];
            System.arraycopy(this.buffer, 0, grown, 0, this.size);
            this.buffer = grown;
         }

         this.buffer[this.position++] = (byte)value;
         if(this.position > this.size) {
            this.size = this.position;
         }

      } else {
         throw new IOException();
      }
   }

   public final void writeBoolean(boolean value) throws IOException {
      this.writeByte(value?1:0);
   }

   public final void writeInt(int value) throws IOException {
      this.writeByte(value >>> 24);
      this.writeByte(value >>> 16 & 255);
      this.writeByte(value >>> 8 & 255);
      this.writeByte(value & 255);
   }

   public final void writeUTF(String text) throws IOException {
      int length = text.length();
      char[] chars = new char[length];
      byte[] bytes = null;
      int utfLength = 0;
      text.getChars(0, length, chars, 0);

      int i;
      for(i = 0; i < length; ++i) {
         char ch;
         // Character 0 falls through to the two-byte form, as in modified UTF-8, so the output
         // never holds a zero byte.
         if((ch = chars[i]) >= 1 && ch <= 127) {
            ++utfLength;
         } else if(ch > 2047) {
            utfLength += 3;
         } else {
            utfLength += 2;
         }
      }

      // The encoded length must fit the two-byte prefix, so it can be at most 65535 bytes.
      if(utfLength > '\uffff') {
         throw new UTFDataFormatException();
      } else {
         // Example: 'AB' becomes the bytes 00 02 41 42.
         bytes = new byte[utfLength + 2];
         int pos = 0;
         pos = pos + 1;
         bytes[0] = (byte)(utfLength >>> 8);
         pos = pos + 1;
         bytes[1] = (byte)utfLength;

         for(i = 0; i < length; ++i) {
            char ch;
            if((ch = chars[i]) >= 1 && ch <= 127) {
               bytes[pos++] = (byte)ch;
            } else if(ch > 2047) {
               bytes[pos++] = (byte)(224 | ch >> 12 & 15);
               bytes[pos++] = (byte)(128 | ch >> 6 & 63);
               bytes[pos++] = (byte)(128 | ch & 63);
            } else {
               bytes[pos++] = (byte)(192 | ch >> 6 & 31);
               bytes[pos++] = (byte)(128 | ch & 63);
            }
         }

         int count = bytes.length;
         int offset = 0;
         if(this.store != null && (this.mode & 2) != 0) {
            if(bytes == null) {
               throw new NullPointerException();
            } else if(offset >= 0 && count >= 0 && offset + count <= bytes.length && offset + count >= 0) {
               if(count != 0) {
                  // The buffer grows past the position by 1024 or by the encoded length, whichever
                  // is larger, so one write always fits.
                  if(this.position + count >= this.buffer.length) {
                     byte[] grown = new byte[this.position + (1024 > count?1024:count)];
                     System.arraycopy(this.buffer, 0, grown, 0, this.size);
                     this.buffer = grown;
                  }

                  System.arraycopy(bytes, offset, this.buffer, this.position, count);
                  this.position += count;
                  if(this.position > this.size) {
                     this.size = this.position;
                  }
               }

            } else {
               throw new IndexOutOfBoundsException();
            }
         } else {
            throw new IOException();
         }
      }
   }
}
