/*
 * Converts between strings and UTF-8 bytes for characters up to 0x7FF, one or two bytes each.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Utf8 {
  public static String getString(byte[] bytes) {
    String string = "";
    ByteArrayInputStream is = new ByteArrayInputStream(bytes);
    while(is.available() > 0){ 
      int ch = 0, b1, b2;
      b1 = is.read();
      if (b1 < 0x80) {
        ch = b1;
      } else {
        // Two-byte representation.
        if (b1 <= 0xc0 || b1 > 0xdf) {
          // Lead bytes up to 0xC0 or above 0xDF become '?'; a second byte of 0x7F or less gives
          // character 0.
          ch = '?'; 
        } else {
          b2 = is.read();
          if (b2 > 0x7f)
            ch = 0x40 * (b1 - 0xC0) + (b2 - 0x80);
        }
      }
      string += (char)ch;
    }
    return string;
  }
  
  public static byte[] getBytes(String string) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < string.length(); i++) {
      int ch = string.charAt(i);
      if (ch < 0x80) {
        out.write(ch);
      } else if (ch >= 0x80 && ch <= 0x7ff) {
        // Example: 'á' (0xE1) gives 0xC3, 0xA1; characters above 0x7FF write no bytes.
        int b1 = 0xC0 + ch / 0x40;
        int b2 = 0x80 + ch % 0x40;
        out.write(b1);
        out.write(b2);
      } 
    }
    return out.toByteArray();
  }
}
