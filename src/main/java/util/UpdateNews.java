/*
 * Shows a wait message while a background thread loads news through News.updateNews, then reports
 * to the stored listener with this class's own update_data or error command. getNews() starts the
 * thread; result() and getError() read what it stored.
 */
package util;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class UpdateNews extends Canvas implements Runnable {
  public static Command update_data = new Command( "Update", Command.ITEM, 3 );
  public static Command error = new Command( "Error", Command.ITEM, 3 );
  private Exception err;
  private CommandListener cmdls;
  private String app_name;
  private Vector news;
  private String key;
  
  public UpdateNews(String app) {
    super();
    app_name = app;
  }
    
  /**
   * Only stored, not passed to Canvas; run() calls it directly, so set it before getNews().
   */
  public void setCommandListener( CommandListener cmd ) {
    cmdls = cmd;
  }
  
  /**
   * Valid only after the error command; before any failure err is null.
   */
  public String getError() {
    return err.getMessage();
  }
  
  public void getNews() {
    getNews("");
  }
  
  public void getNews(String key) {
    this.key = key;
    Thread t = new Thread( this );
    t.start();
  }
  
  public void run() {
    try {
      news = News.updateNews(app_name,key);
      cmdls.commandAction( update_data, this );
    }
 
    catch( SecurityException se ) {
      // Raised when the platform refuses network access.
      err = new Exception("Operace nebyla povolena");
      cmdls.commandAction( error, this );
    }
    
    catch( Exception e ) {
      err = new Exception("Chyba pri komunikaci so serverem");
      cmdls.commandAction( error, this );
    }
  }
  
   protected void paint(Graphics g) { 
      g.setColor(0xffffff);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0x000000);
      g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
      Font font = g.getFont();
      // Three lines spaced one font height apart, centred on the middle of the screen.
      g.drawString("Aktualizuji", getWidth()/2, getHeight()/2 - 2*font.getHeight()/2, Graphics.HCENTER|Graphics.BASELINE);
      g.drawString("novinky,", getWidth()/2, getHeight()/2 + 0*font.getHeight()/2, Graphics.HCENTER|Graphics.BASELINE);
      g.drawString("pros\u00edm po\u010dkejte", getWidth()/2, getHeight()/2 + 2*font.getHeight()/2, Graphics.HCENTER|Graphics.BASELINE);
   }
      
   /**
    * null until the first successful update.
    */
   public Vector result() {
     return news;
   }
}
