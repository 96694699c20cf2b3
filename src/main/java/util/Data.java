/*
 * Reads newline-terminated lines and length-prefixed blocks from byte streams, decoding text with
 * Utf8.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Data {
  public static final char sep = '\n'; 
  public static final char sep2 = '|'; 
  /**
   * Stops at '\n' or end of stream; the separator is consumed but not returned, and both an empty
   * line and end of stream give "".
   */
  public static String getLine(InputStream is) throws Exception{
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    String block_data = "";
    long data = 0;
    int read;
    while((read = is.read()) != sep && read != -1){
      ++data;
      bos.write(read);
    }
    if(data > 0)
      block_data = Utf8.getString(bos.toByteArray());
    return block_data;
  }
  /**
   * An empty line or non-numeric text becomes an IOException; the number is not range-checked.
   */
  public static int getLengthOfBlock(InputStream is) throws Exception{
    String length_of_block = getLine(is);
    if(length_of_block.length() == 0)
      throw new IOException("Bad response from server block length = 0");
    int length;
    try {
      length = Integer.parseInt(length_of_block);
    } 
    catch( NumberFormatException e ) {
      throw new IOException("Bad response from server - bad numeric format - "+length_of_block);
    }
    return length;
  }
  /**
   * Expects a decimal length line, then that many bytes: "5", newline, "hello" gives the five
   * bytes of hello; ends early if the stream runs out.
   */
  public static byte[] getNextByteBlock(InputStream is) throws Exception{
    int length = getLengthOfBlock(is);
    ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
    for(int i = 0; i < length; ++i){
      int ch = is.read();
      if(ch == -1)
        break;
      baos.write(ch);
    }
    return baos.toByteArray();
  }
  public static String getNextString(InputStream is) throws Exception{
    return Utf8.getString(getNextByteBlock(is));
  }
  
  public static byte[] getByteArray(InputStream is) throws Exception{
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    int read;
    while((read = is.read()) != -1){
      bos.write(read);
    }
    return bos.toByteArray();
  }
  public static String get_content(String file_name) throws Exception{
    InputStream is = file_name.getClass().getResourceAsStream(file_name);
    String content = get_content(is);
    is.close();
    return content;
  }
  /**
   * Reads the stream to its end and decodes everything as one string.
   */
  public static String get_content(InputStream is) throws Exception{
    return Utf8.getString(getByteArray(is));
  }
}
