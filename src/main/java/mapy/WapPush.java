/*
 * Runs one order request on a background thread while this canvas shows two status lines and a
 * progress bar. order() stores the map position, recipient and optional point, clears earlier
 * results and starts run(). run() builds a GET URL, downloads the whole reply into memory and
 * reads four newline-separated lines from it. exit() sets a flag that run() polls before
 * connecting, after each byte and before reporting, so a cancel ends as an error. Outcomes reach
 * the listener as Commands.update_data or Commands.error, after which the getters return what
 * run() stored.
 */
package mapy;

import graphics.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import util.Data;
import util.URLUTF8Encoder;

public class WapPush extends Canvas implements Runnable {
  /**
   * The base already ends in '?', so run() produces a query starting "?&x=" with an empty first
   * parameter.
   */
  public final String order_url = "http://mapy.example/wappush-order.php?";
  
  private Font font;
  private ProgressBar progress;
  /**
   * Cancel flag: set by exit(), cleared by order(), read by run() at its checkpoints and when
   * choosing the error text.
   */
  private boolean exits;
  private String line1;
  private String line2;
  private CommandListener cmdls;
  private String error;
  private String sms_code;
  private String number;
  private String request_text;

  /**
   * Copied into the URL as given; only the recipient goes through URLUTF8Encoder.
   */
  String x, y, scale;
  String point_x, point_y;
  private String recipient;
  private boolean signed;
  
  public WapPush(){
    super();
    error = "";
    sms_code = "";
    number = "";
    request_text = "";
    font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    // The bar sits under the text: on a 240x320 screen it is at x 30, y 160 plus two font heights,
    // 180 wide and 53 high.
    progress = new ProgressBar(getWidth()/8,getHeight()/2+font.getHeight()*2, 3*getWidth()/4, getHeight()/6);
    addCommand(Commands.cancel);
    exits = false;
  }

  protected void paint(Graphics g) { 
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0x000000);
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
    
    progress.paint(g);
    
    g.drawString(line1, getWidth()/2, getHeight()/2 - 1*font.getHeight()/2, Graphics.HCENTER|Graphics.BASELINE);
    g.drawString(line2, getWidth()/2, getHeight()/2 + 1*font.getHeight()/2, Graphics.HCENTER|Graphics.BASELINE);
  }
  
  public void exit(){
    this.exits = true;
    line1 = "Prob\u00edh\u00e1";
    line2 = "ru\u0161en\u00ed komunikace";
    repaint();
  }
  
  /**
   * Called once per received byte; repaints only when the bar reports a change.
   */
  public void working(){
    if(progress.working())
      repaint();
  }
  
  public boolean canceled(){
    return exits;
  }
  
  public String getError(){
    return error;
  }
  
  public String getNumber(){
    return number;
  }
  
  public String getSmsCode(){
    return sms_code;
  }
  
  public String getRequestText(){
    return request_text;
  }
  
  /**
   * Kept in a field because run() calls commandAction on it directly, so it must be set before
   * order().
   */
  public void setCommandListener( CommandListener cmdls ) {
    this.cmdls = cmdls;
    super.setCommandListener( cmdls );
  }
  
  public void order(String x, String y, String scale, String recipient, String point_x, String point_y, boolean signed ) {
    this.x = x;
    this.y = y;
    this.scale = scale;
    this.recipient = recipient;
    this.point_x = point_x;
    this.point_y = point_y;
    this.signed = signed;
    this.exits = false;
    progress.reset();
    line1 = "Prob\u00edh\u00e1";
	line2 = "objedn\u00e1v\u00e1n\u00ed";
    error = "";
    sms_code = "";
    request_text = "";
    number = "";
    Thread t = new Thread( this );
    t.start();
  }

  public void run() {
    String target_url = "";
    HttpConnection con = null;
    InputStream is = null;
    
    try {
      target_url = order_url + "&x=" + x
        + "&y=" + y
        + "&scale=" + scale
        + "&to=" + URLUTF8Encoder.encode(recipient);
      if(signed)
        target_url = target_url
          + "&px=" + point_x + "&py="
          + point_y;

      if(exits)
        throw new IOException();

      line1 = "Prob\u00edh\u00e1";
      line2 = "objedn\u00e1v\u00e1n\u00ed";
      repaint();

      con = (HttpConnection)Connector.open(target_url);
      if (con == null) {
        throw new IOException("HTTP error: cannot establish connection");
      }

      // getLength() is -1 when the reply carries no length, so the bar then gets 0.
      progress.setLength((int)con.getLength() + 1);
      progress.start();
      repaint();

      int rc = con.getResponseCode();
      if (rc != HttpConnection.HTTP_OK) { 
        throw new IOException("HTTP response code: " + rc);
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
      is = con.openInputStream();
      int ch;
      
      // One byte at a time, so cancellation and progress are checked per byte.
      while ((ch = is.read()) != -1) {
        if(exits)
          throw new IOException();
        baos.write(ch); 
        working();
      }
      byte[] dat = baos.toByteArray();

      // The connection is released before parsing; the lines are read from the in-memory copy.
      if (is != null) {
        is.close ();
      }
      is = null;
      if (con != null) {
        con.close ();
      }
      con = null;
      is = new ByteArrayInputStream(dat);
      dat = null;
      
      if (is == null) {
        throw new IOException("HTTP error: cannot open InputStream");
      }
      
      // The reply must start with the line "done"; anything else is reported as a server error.
      String err = Data.getLine(is);
      
      if(!err.equals("done")){
        throw new IOException("Server error");
      }
      
      sms_code = Data.getLine(is);
      number = Data.getLine(is);
      request_text = Data.getLine(is);
        
      if(exits)
        throw new Exception();
      
      cmdls.commandAction( Commands.update_data, this );
    }
    catch( SecurityException se ) {
      error = "Operace nebyla povolena.";
      cmdls.commandAction( Commands.error, this );
    }
    catch( Throwable e ) {
      // One catch serves both cancellation and failures, so the flag picks the message.
      if(exits)
        error = "Operace zru\u0161ena u\u017eivatelem.";
      else
        error = "Nastala chyba p\u0159i komunikaci se serverem.";
      cmdls.commandAction( Commands.error, this );
    }
    
    // On success only the in-memory stream remains open here; after an error this closes whatever
    // was still open.
    try{
      if (is != null)
        is.close();
      if (con != null)
        con.close();
    }
    catch(Exception e){}
    
	// Reset after either outcome so the next order starts with an empty bar.
	progress.reset();
    repaint();
  }
}
