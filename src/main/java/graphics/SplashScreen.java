/*
 * Start-up screen showing an optional background image, centred wrapped text and a ProgressBar
 * near the bottom. The owner advances the bar through working, which repaints only when the bar
 * reports a change, and can configure it through progressBar.
 */
package graphics;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.CountRows;

public class SplashScreen extends Canvas
{
  private Image back;
  private Font font;
  private int font_height;
  private static int border_color=0x8D8D8D;
  private Vector text;

  private ProgressBar pb;

 public SplashScreen(Image back, String text)
 {
  // The bar spans the middle three quarters of the width at 5/6 of the height and is one twelfth
  // of the height tall, using the canvas size at construction.
  pb=new ProgressBar(getWidth()/8, (5*getHeight()/6), (3*getWidth()/4), (getHeight()/12));
  this.back=back;
  font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 0);
  font_height=font.getHeight()+2;
  CountRows cr = new CountRows(getWidth(), font);
  this.text=cr.rows(text);
 }

 public ProgressBar progressBar(){return pb;}

 public void working()
 {
  if(pb.working())repaint();
 }

 protected void paint(Graphics g)
 {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, getWidth(), getHeight());
    if(back!=null)g.drawImage(back, getWidth()/2, getHeight()/2, g.VCENTER|g.HCENTER);
    g.setColor(0);
    g.setFont(font);
    for(int i=0;i<text.size();i++)
    g.drawString((String)text.elementAt(i), getWidth()/2, getHeight()/2+i*font_height-(text.size()*font_height/2), g.TOP|g.HCENTER);
    pb.paint(g);
 }


}
