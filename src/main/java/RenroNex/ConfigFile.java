/*
 * Loads key=value settings from a resource or a byte array and serves them as strings or ints,
 * with a default supplied by the caller. Both loaders pass one stream to parse, which clears
 * earlier entries and tells single-byte from two-byte text by the first byte. It then splits the
 * stream into lines that end at a carriage return and keeps each line that holds '=' and does not
 * start with ';'. Lookups read only the table filled by the last load.
 */
package RenroNex;

import game.MapCanvas;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ConfigFile {
   /**
    * Maps each trimmed key to its trimmed value; a later line with the same key replaces the
    * earlier value.
    */
   private Hashtable entries = new Hashtable();
   /**
    * -1 until parse sees the first byte, then 0 for single-byte text or 1 for two-byte
    * little-endian text; reset at the start of each parse.
    */
   private int format = -1;
   
   public ConfigFile() {}

   public ConfigFile(String filename, byte[] data) {
      this();
      // A null or empty array falls back to the named resource, opened through
      // MapCanvas.openResource.
      if(data == null || data.length < 1) {
         this.loadFromResource(filename);
      } else {
         this.loadFromBytes(data);
      }
   }

   public final boolean loadFromBytes(byte[] data) {
      if(data == null) {
         return false;
      } else {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         boolean ok = this.parse(input);

         try {
            input.close();
         } catch (IOException e) {
            e.printStackTrace();
         }

         return ok;
      }
   }

   public final boolean loadFromResource(String filename) {
      Class c = this.getClass();
      InputStream in = MapCanvas.openResource(c, filename);
      // A missing resource returns false before parse runs, so the existing entries stay as they
      // were.
      if(in == null) {
         return false;
      } else {
         boolean ok = this.parse(in);

         try {
            in.close();
         } catch (IOException e) {
            e.printStackTrace();
         }

         return ok;
      }
   }

   private boolean parse(InputStream in) {
      // Clearing first means a reload replaces any earlier settings rather than merging with them.
      this.entries.clear();
      this.format = -1;
      if(in == null) {
         return false;
      } else {
         try {
            while(true) {
               StringBuffer buffer = new StringBuffer();
               int read = in.read();
               int high = 0;
               String line;

               readLine:
               {
                  if(read == -1) {
                     line = null;
                  } else {
                     // a leading 0xFF byte marks two-byte little-endian characters
                     if(this.format == -1) {
                        if(read == 255) {
                           // The byte after the marker is discarded, and the next two bytes form
                           // the first character, low byte first.
                           in.read();
                           read = in.read();
                           high = in.read();
                           this.format = 1;
                        } else {
                           this.format = 0;
                        }
                     } else if(this.format == 1) {
                        high = in.read();
                     }

                     switch(this.format) {
                     case 0:
                        while(read != -1) {
                           // A carriage return ends the line, and the byte after it is skipped
                           // without a check, so a CR LF pair counts as one break; a bare LF stays
                           // in the line text.
                           if(read == 13) {
                              in.skip(1L);
                              break;
                           }

                           buffer.append((char)read);
                           read = in.read();
                        }
                        break;
                     case 1:
                        while(read != -1 && high != -1) {
                           // Only a CR unit whose high byte is 0 ends the line, and the two-byte
                           // unit after it is read and dropped.
                           if(read == 13 && high == 0) {
                              in.read();
                              in.read();
                              break;
                           }

                           // Example: bytes 0x41 0x00 give 'A', and bytes 0x2C 0x30 give character
                           // 0x302C.
                           buffer.append((char)(read & 255 | (high & 255) << 8));
                           read = in.read();
                           high = in.read();
                        }
                        break;
                     case 2:
                        break;
                     default:
                        line = null;
                        break readLine;
                     }

                     line = buffer.toString();
                  }
               }

               // Parsing ends with success when the stream ends before the first byte of a new
               // line; a last line with no CR is still returned and stored before that.
               if(line == null) {
                  return true;
               }

               int separator;
               // Example: the line ' speed = 5 ' stores key 'speed' with value '5'; the split is
               // at the first '=', so any later '=' stays in the value.
               if(!line.equals("") && line.charAt(0) != ';' && (separator = line.indexOf("=")) != -1) {
                  String key = line.substring(0, separator);
                  String value = line.substring(separator + 1, line.length());
                  key = key.trim();
                  value = value.trim();
                  entries.put(key, value);
               }
            }
         } catch (IOException e) {
            e.printStackTrace();
            return false;
         }
      }
   }

   public final int getInt(String key, int defaultValue) {
      String value = (String)this.entries.get(key);
      // A value that is present but not numeric makes Integer.parseInt throw NumberFormatException
      // instead of returning the default.
      return value == null?defaultValue:Integer.parseInt(value);
   }
   
   public final String getString(String key, String defaultValue) {
      String value = (String)this.entries.get(key);
      return value == null?defaultValue:value;
   }
}
