/*
 * Fetches an app's news over HTTP and keeps it in the record store "NEWS", where record 1 holds
 * the entries and record 2 a one-byte viewed flag. The server reply is parsed into a Vector of
 * strings, each read as a title line followed by text. compareNews reports whether two such lists
 * differ, writeNews saves a list in a length-prefixed form, and getNews reads it back.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public class News {

  private static final String newsURL = "http://mapy.example/news.php?app=";
  
  public static String getTitle(String str) {
    // Requires a newline; without one substring gets -1 and throws.
    return str.substring(0, str.indexOf("\n"));
  }
  
  public static String getText(String str) {
    // Without a newline indexOf gives -1, so the whole string is returned.
    return str.substring(str.indexOf("\n") + 1);
  }
  
  /**
   * Returns true when the lists differ in size or in any element at the same position, false when
   * they are equal.
   */
  public static boolean compareNews(Vector news1, Vector news2) {
    if(news1.size() != news2.size()) {
      return true;
    }
    Enumeration enu1 = news1.elements();
    Enumeration enu2 = news2.elements();
    while(enu1.hasMoreElements()) {
      if(!(((String)enu1.nextElement()).equals(enu2.nextElement()))) {
        return true;
      }
    }
    return false;
  }
  
  public static Vector updateNews(String app) throws Exception {
    return updateNews(app,"");
  }
  
  public static Vector updateNews(String app,String key) throws Exception {
    Vector app_news = new Vector();
    String targetURL = newsURL + URLUTF8Encoder.encode(app);
    // The key is appended unencoded and only when non-empty.
    if(key.length() > 0)
      targetURL = (new StringBuffer()).append(targetURL).append("&key=").append(key).toString();
    HttpConnection con = (HttpConnection)Connector.open(targetURL);
    if (con == null) {
      throw new IOException("HTTP error: cannot set up network connection");
    }
 
    int rc = con.getResponseCode();
    if (rc != HttpConnection.HTTP_OK) { 
      con.close();
      throw new IOException("HTTP response code: " + rc);
    }

    InputStream is = con.openInputStream();
    if (is == null) {
      throw new IOException("HTTP error: cannot open InputStream");
    }
    
    String pnews = "";
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    int read;
    while((read = is.read()) != -1){
      bos.write(read);
    }
    is.close();
    if (con != null) {
      con.close ();
    }
    pnews = Utf8.getString(bos.toByteArray());
    // The reply is a series of decimal length, newline, text, ended by a zero length: "5",
    // newline, "hello0", newline yields one entry "hello". Lengths count decoded characters.
    int p = 0;
    int length = 0;
    do{
      String digits = "";
      // An empty reply makes charAt(0) throw before any number is read.
      while(pnews.charAt(p) != '\n'){ // nacitat cislo
        digits = digits + pnews.charAt(p);
        ++p;
        if(p >= pnews.length())
          break;
      }
      try {
        length = Integer.parseInt(digits);
      } 
      catch( NumberFormatException e ) {
        throw new IOException("Bad response from server - bad numeric format - "+digits);
      }
      
      ++p;
      if(length == 0)
        break;
      // An entry longer than the remaining text is dropped, but p still moves past it.
      if(p+length <= pnews.length()){
        app_news.addElement(pnews.substring(p,p + length));
      }
      p += length;
    }
    while(length != 0);
    
    return app_news;
  }
  
  public static byte writeNews(Vector news) throws Exception{
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    Enumeration enu = news.elements();
    while(enu.hasMoreElements()){
      byte []s = Utf8.getBytes((String)enu.nextElement());
      // Stored lengths count UTF-8 bytes, matching Data.getNextString, unlike the character counts
      // in the server reply.
      output.write((s.length + "\n").getBytes());
      output.write(s);
    }
    byte []news_data = output.toByteArray();
    RecordStore record_store = null;
    try{
      record_store = RecordStore.openRecordStore("NEWS", true);
      // An empty store gets its first record, id 1; otherwise record 1 is overwritten.
      if(record_store.getNumRecords() == 0)
        record_store.addRecord(news_data, 0, news_data.length);
      else
        record_store.setRecord(1, news_data, 0, news_data.length);
      record_store.closeRecordStore();
    } catch (Exception e) {
      try{record_store.closeRecordStore();}catch(Exception ez){}
      throw new Exception("Error writing news to the database");
    }
    // Always returns 0; failures surface as the exception.
    return 0;
  }
  
  public static void setViewed(boolean b){
    byte[] viewed_data = new byte[1];
    // Stored inverted: viewed is byte 0, not viewed is byte 1.
    if(b)
      viewed_data[0] = 0;
    else
      viewed_data[0] = 1;
    RecordStore record_store = null;
    try{
      record_store = RecordStore.openRecordStore("NEWS", true);
      // Pads the store so record 2 exists; on an empty store record 1 holds the flag byte until
      // writeNews replaces it.
      if(record_store.getNumRecords() == 0)
        record_store.addRecord(viewed_data, 0, viewed_data.length);
      if(record_store.getNumRecords() == 1)
        record_store.addRecord(viewed_data, 0, viewed_data.length);
      record_store.setRecord(2, viewed_data, 0, viewed_data.length);
      record_store.closeRecordStore();
    }
    catch(Exception e){
      try{record_store.closeRecordStore();}catch(Exception ez){}
    }
  }
  
  public static boolean getViewed(){
    RecordStore record_store = null;
    try{
      record_store = RecordStore.openRecordStore("NEWS", true);
      byte []viewed_data = record_store.getRecord(2);
      record_store.closeRecordStore();
      return viewed_data[0] == 0;
    }
    catch(Exception e){
      try{record_store.closeRecordStore();}catch(Exception ez){}
    }
    // A missing record or any error counts as viewed.
    return true;
  }
  
  public static Vector getNews(){
    Vector news = new Vector();
    RecordStore record_store = null;
    try{
      record_store = RecordStore.openRecordStore("NEWS", true);
      byte []news_data = record_store.getRecord(1);
      ByteArrayInputStream inp = new ByteArrayInputStream(news_data);
      if(inp != null){
        // Reads entries until the record's bytes run out; an error keeps whatever was read so far.
        while(inp.available() > 0){
          news.addElement(Data.getNextString(inp));
        }
      }
      record_store.closeRecordStore();
    }
    catch(Exception e){
      try{record_store.closeRecordStore();}catch(Exception ez){}
    }
    return news;
  }
}
