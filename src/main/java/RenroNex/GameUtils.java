/*
 * Static helpers for the game: image and resource loading, bounded random numbers, an in-place
 * quicksort driven by a MapCanvas comparator, and string splitting. It also reads binary integers
 * and length-prefixed strings from streams and formats values with two decimals. One shared Random
 * and the small system font used by GameCanvas.paint are kept as static fields, and the class
 * cannot be instantiated.
 */
package RenroNex;

import game.MapCanvas;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * 游戏工具类<br>
 * <br>
 * 功能：资源加载、数据操作、数学工具<br>
 */
public final class GameUtils
{
    private static Random random = new Random();
    private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private GameUtils() {}

    /**
     * Returns null after printing a message when GameImage.fromResourceOrBytes throws IOException.
     */
    public static GameImage loadImage(String filename)
    {
        GameImage image = null;
        try {
            image = GameImage.fromResourceOrBytes(filename, null);
        } catch (IOException e) {
            System.out.println("can't load image" + filename);
        }
        return image;
    }

    public static InputStream getResource(String name)
    {
        return name.getClass().getResourceAsStream(name);
    }

    /**
     * Clearing the sign bit keeps the remainder non-negative. For min 3 and max 5 the value mod 3
     * is added to 3, giving 3 to 5. Requires max >= min; with max == min - 1 the modulus is zero
     * and the division throws.
     */
    public static int randomInt(int min, int max)
    {
        return ((random.nextInt() & 0x7FFFFFFF) % (max - min + 1) + min);
    }

    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public static Font getDefaultFont()
    {
        return defaultFont;
    }

    /**
     * Quicksort on arr[low..high] inclusive, using the middle element as pivot. The sign of
     * sorter.compare(a, b, orderType, reverse) decides the order. Elements that compare equal are
     * not swapped, though both indexes still advance, and a side is recursed into only when it
     * holds more than one element.
     */
    public static void sortArray(Object[] arr, int low, int high, boolean reverse, int orderType, MapCanvas sorter)
    {
        int i = low;
        int j = high;
        if (high > low)
        {
            Object pivot = arr[(low + high) / 2];
            while (i <= j)
            {
                while ((i < high) && (sorter.compare(arr[i], pivot, orderType, reverse) < 0)) {
                	i++;
                }
                while ((j > low) && (sorter.compare(arr[j], pivot, orderType, reverse) > 0)) {
                	j--;
                }
                if (i <= j)
                {
                    if (sorter.compare(arr[i], arr[j], orderType, reverse) != 0)
                    {
                        Object temp = arr[i];
                        arr[i] = arr[j];
                        arr[j] = temp;
                    }
                    i++;
                    j--;
                }
            }
            if (low < j) {
                sortArray(arr, low, j, reverse, orderType, sorter);
            }
            if (i < high) {
            	sortArray(arr, i, high, reverse, orderType, sorter);
            }
        }
    }

    /**
     * Empty tokens are dropped, so "a,,b" split on ',' gives {"a", "b"}. Null is returned for a
     * null string and also when no token remains, as with "" or ",,".
     */
    public static String[] split(String str, char separator)
    {
        if (str == null) {
        	return null;
        }
        Vector result = new Vector();
        int start = 0;
        int len = str.length();
        for (int i = 0; i < len; i++)
        {
            char c = str.charAt(i);
            if (c == separator)
            {
                if (i - start < 1) {
                	start = i + 1;
                } else {
                    result.addElement(str.substring(start, i));
                    start = i + 1;
                }
            }
            else if (i == len - 1) {
                // The last token has no trailing separator, so it is added when the loop reaches
                // the final character.
                result.addElement(str.substring(start, len));
            }
        }
        int count = result.size();
        if (count == 0) {
        	return null;
        }
        String[] parts = new String[count];
        for (int i = 0; i < count; i++) {
        	parts[i] = ((String)result.elementAt(i));
        }
        return parts;
    }

    public static int readByte(InputStream is) throws IOException
    {
        int ch = is.read();
        if (ch < 0) {
        	throw new EOFException();
        }
        return ch;
    }

    /**
     * endian 0 reads big-endian and any other value reads little-endian. read returns -1 at end of
     * stream, so the OR of the four bytes is negative exactly when one of them is missing.
     */
    public static int readInt(InputStream is, int endian) throws IOException
    {
        int ch1 = is.read();
        int ch2 = is.read();
        int ch3 = is.read();
        int ch4 = is.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0)
        {
            throw new EOFException();
        }
        if (endian == 0) {
            return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
        }
        return (ch1 << 0) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24);
    }

    public static int readShort(InputStream is, int endian) throws IOException
    {
        int ch1 = is.read();
        int ch2 = is.read();
        if ((ch1 | ch2) < 0)
        {
            throw new EOFException();
        }
        if (endian == 0) {
            return (ch1 << 8) + (ch2 << 0);
        }
        return (ch1 << 0) + (ch2 << 8);
    }

    /**
     * Expects one length byte (0 to 255) followed by that many UTF-16 code units, each stored as a
     * little-endian short. If the stream runs short, it prints the stack trace and a message and
     * returns null.
     */
    public static String readString(InputStream is, int encoding)
    {
        try
        {
            StringBuffer sb = new StringBuffer();
            int length = readByte(is);
            sb.setLength(length);
            for (int i = 0; i < length; i++) {
                sb.setCharAt(i, (char)readShort(is, 1));
            }
            return sb.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.out.println("\u5B57\u7B26\u4E32\u683C\u5F0F\u9519\u8BEF:" + 0);
        }
        return null;
    }

    /**
     * Gives value / unit with two truncated decimals. For a unit of 1024, 1536 gives 1.50. For
     * 1100 the fraction is 76 * 100 / 1024 = 7, which is padded to 1.07.
     */
    public static String formatDecimal(long value, long unit)
    {
        long whole = value / unit;
        long fraction = value % unit;
        fraction = fraction * 100L / unit;
        StringBuffer sb;
        (sb = new StringBuffer()).append(whole);
        sb.append(fraction < 10L ? ".0" : ".");
        sb.append(fraction);
        return sb.toString();
    }
}
