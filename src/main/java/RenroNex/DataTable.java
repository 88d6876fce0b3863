/*
 * Reads a binary table resource into typed column arrays and answers row lookups by the value of
 * one key column. load checks a fixed header: marker, version, byte-order and encoding flags, key
 * column, column count and row count. It then reads each column's type and name, and reads the
 * rows field by field into byte, short, int or String arrays, mapping each row's key text to its
 * row number. lookup turns one row back into strings. Every multi-byte value uses the byte order
 * from the header flags, except the leading marker, which is read big-endian.
 */
package RenroNex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class DataTable {
   private int columnCount;
   /**
    * Type code per column: 1 byte, 2 short, 3 int, 4 String; it fixes the array type of the
    * matching entry in columns.
    */
   private int[] columnTypes;
   /**
    * Maps key-column text to an Integer row number; a repeated key maps to the last row that held
    * it.
    */
   private Hashtable index;
   private Object[] columns;
   
   public static DataTable load(String path) {
      try {
         // getResourceAsStream is called on String's class, so a name without a leading '/'
         // resolves against the java.lang package.
         InputStream in = path.getClass().getResourceAsStream(path);
         if(in == null)return null;
         DataTable table = null;
         try {
            //read header
            int marker = readShort(in, 0); //marker
            int version = readByte(in); //version
            int flags = readByte(in);
            // Bit 7 of the flags picks the byte order, 0 big-endian and 1 little-endian; the low
            // four bits pick the string encoding, and only 1 is accepted.
            int endian = (flags & 128) >> 7; //endianness
            int encoding = flags & 15; //encoding
            // These four header bytes are read and discarded so the stream stays aligned with the
            // fields that follow.
            readInt(in, endian);
            int keyColumn = readByte(in);
            int colCount = readByte(in);
            int lineCount = readShort(in, endian);
            // Every header field is read before any check, and a failed check returns null.
            if(marker != 17474) {
               return null;
            } else if(encoding != 1) {
               return null;
            } else if(version != 1) {
               return null;
            } else if(keyColumn >= 0 && keyColumn < colCount) {
               //read columns
               int[] colTypes = new int[colCount];
               String[] colNames = new String[colCount];
               Object[] data = new Object[colCount];
               for(int col = 0; col < colCount; col++) {
                  colTypes[col] = readByte(in);
                  // Column names are read only to move past them; they are not kept.
                  colNames[col] = readString(in, endian, encoding);
                  switch(colTypes[col]) {
                  case 1:
                     data[col] = new byte[lineCount]; break;
                  case 2:
                     data[col] = new short[lineCount]; break;
                  case 3:
                     data[col] = new int[lineCount]; break;
                  case 4:
                     data[col] = new String[lineCount]; break;
                  default:
                     // An unknown column type stops the load and returns null.
                     Log.write("default"); data = null; return null;
                  }
               }
               //read lines
               Hashtable hash = new Hashtable(lineCount);
               Object position = null;
               String key = null;
               // Rows are stored row by row in the stream: every column of row 0, then every
               // column of row 1, and so on.
               for(int line = 0; line < lineCount; line++) {
                  for(int col = 0; col < colCount; col++) {
                     switch(colTypes[col]) {
                     case 1:
                        byte[] bytes = (byte[])data[col];
                        bytes[line] = (byte)readByte(in);
                        if(col == keyColumn) {
                           // Byte and short keys are masked to unsigned values, so byte 0xFF
                           // becomes key '255', the same text lookup returns for that column.
                           key = "" + (bytes[line] & 255);
                           position = new Integer(line);
                        }
                        break;
                     case 2:
                        short[] shorts = (short[])data[col];
                        shorts[line] = (short)readShort(in, endian);
                        if(col == keyColumn) {
                           key = "" + (shorts[line] & '\uffff');
                           position = new Integer(line);
                        }
                        break;
                     case 3:
                        int[] ints = (int[])data[col];
                        ints[line] = readInt(in, endian);
                        if(col == keyColumn) {
                           key = "" + ints[line];
                           position = new Integer(line);
                        }
                        break;
                     case 4:
                        String[] strings = (String[])data[col];
                        strings[line] = readString(in, endian, encoding);
                        if(col == keyColumn) {
                           key = strings[line];
                           position = new Integer(line);
                        }
                        break;
                     default:
                        Log.write("j=" + col);
                        Log.write("i=" + line);
                        Log.write("wrong");
                     }
                  }

                  // key and position were just set from this row's key column, which the header
                  // check keeps in range.
                  hash.put(key, position);
               }

               table = new DataTable();
               table.columnCount = colCount;
               table.columnTypes = colTypes;
               table.index = hash;
               table.columns = data;
               return table;
            } else {
               return null;
            }
         } catch (Exception e) {
            // Checked exceptions such as EOFException go on to the outer catch and leave through
            // rethrow without being declared; the finally block closes the stream first.
            throw e;
         } finally {
            in.close();
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   private DataTable() {
   }
   
   public final void clear() {
      this.columnTypes = null;
      // After clear, lookup finds no key and returns null.
      this.index.clear();
      this.columns = null;
   }
   
   public final String[] lookup(String key) {
      Integer position = (Integer)this.index.get(key);
      if(position != null) {
         int index = position.intValue();
         // Numeric cells come back as decimal text, with bytes and shorts unsigned; String cells
         // come back as stored.
         String[] values = new String[this.columnCount];

         for(int col = 0; col < this.columnCount; ++col) {
            Object column = this.columns[col];
            switch(this.columnTypes[col]) {
            case 1:
               byte[] bytes = (byte[])column;
               values[col] = "" + (bytes[index] & 255);
               break;
            case 2:
               short[] shorts = (short[])column;
               values[col] = "" + (shorts[index] & '\uffff');
               break;
            case 3:
               int[] ints = (int[])column;
               values[col] = "" + ints[index];
               break;
            case 4:
               values[col] = ((String[])column)[index];
            }
         }

         return values;
      } else {
         return null;
      }
   }
   
   private static int readByte(InputStream in) throws IOException {
      int value = in.read();
      if(value < 0) 
         throw new EOFException();
      else
         return value;
   }

   private static int readShort(InputStream in, int endian) throws IOException {
      int b0 = in.read();
      int b1 = in.read();
      // If either read returned -1, the OR is negative, so a short read throws EOFException
      // instead of mixing -1 into the value.
      if((b0 | b1) < 0) {
         throw new EOFException();
      } else {
         // Example: bytes 0x01 0x02 give 258 with endian 0 and 513 with endian 1.
         return endian == 0?(b0 & 255) << 8 | b1 & 255:b0 & 255 | (b1 & 255) << 8;
      }
   }

   private static int readInt(InputStream in, int endian) throws IOException {
      int b0 = in.read();
      int b1 = in.read();
      int b2 = in.read();
      int b3 = in.read();
      if((b0 | b1 | b2 | b3) < 0) 
         throw new EOFException();
      else
         return endian == 0?(b0 & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | b3 & 255:b0 & 255 | (b1 & 255) << 8 | (b2 & 255) << 16 | (b3 & 255) << 24;
   }

   private static String readString(InputStream in, int endian, int format) throws IOException {
      String result = null;
      if(format == 1) {
         // The 16-bit length prefix counts bytes, and halving it gives the character count; a
         // prefix of 6 reads three 16-bit characters.
         char[] chars = new char[readShort(in, endian) / 2];

         for(int i = 0; i < chars.length; ++i)
            chars[i] = (char)readShort(in, endian);

         result = new String(chars);
      } else 
         throw new IllegalArgumentException();

      return result;
   }

   // passes checked exceptions on without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The RuntimeException return type lets callers write throw rethrow(t), so the compiler sees
      // that path end; the method never returns normally.
      throw (T) thrown;
   }
}
