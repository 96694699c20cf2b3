package util;

/**
 * Percent-encodes a string for a URL query value. CLDC has no java.net.URLEncoder, so the UTF-8
 * bytes come from Utf8.getBytes; letters, digits and "-_.*" stay, a space becomes '+'.
 */
public class URLUTF8Encoder {
  private static final String hex = "0123456789ABCDEF";
  
  public static String encode(String s) {
    byte[] bytes = Utf8.getBytes(s);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xff;
      if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
          || b == '-' || b == '_' || b == '.' || b == '*') {
        sb.append((char)b);
      } else if (b == ' ') {
        sb.append('+');
      } else {
        sb.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 0xf));
      }
    }
    return sb.toString();
  }
}
