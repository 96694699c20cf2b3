/*
 * Full-screen editor for an integer from 0 to max_value, drawn as a row of max_value bars of
 * rising height, with the first value bars in col2 and the rest in col1. Keys change value and
 * repaint; FIRE passes confirm_command to the listener given to setCommandListener, which can read
 * the result through getValue.
 */
package graphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GaugeScreen extends Canvas
{
  private int value;
  private int max_value;
  private CommandListener cmdls;
  private String title;
  private Image background;
  private Command confirm_command;
  private Font font;
  private String s1;
  private String s2;
  private int col1;
  private int col2;

  /**
   * Defaults: max_value 1, empty title and legend, black and blue bars, bold system font at the
   * default size.
   */
  public GaugeScreen(Image back, Command cfcm)
  {
    confirm_command = cfcm;
    background = back;
    title ="";
    s1="";
    s2="";
    value=0;
    max_value=1;
    col1=0x000000;
    col2=0x4B65A9;
    font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 0);
  }

  protected void showNotify()
  {
    repaint();
  }

  public void setCommandListener(CommandListener cmd)
  {
   cmdls=cmd;
   super.setCommandListener(cmd);
  }

  /**
   * Neither this nor setMaxValue clamps or repaints; the keys keep value inside 0..max_value only
   * when stepping from a value already there.
   */
  public void setValue(int v)
  {
    value=v;
  }

  public void setMaxValue(int v)
  {
    max_value=v;
  }

  public int getValue()
  {
    return value;
  }

  public void setTitle(String ti)
  {
    title=ti;
  }


 protected void keyPressed(int keyCode)
 {
  int key = getGameAction(keyCode);
  switch(key)
  {
   // UP and DOWN jump to the ends, while LEFT and RIGHT step by one within range.
   case UP:
    value=0;
    break;
   case DOWN:
    value=max_value;
    break;
   case LEFT:
    if(value>0)value--;
    break;
   case RIGHT:
    if(value<max_value)value++;
    break;
   case FIRE:
     cmdls.commandAction(confirm_command, this);
     return;
  }
  repaint();
 }

  public void setLegend(String s1, String s2)
  {
    this.s1=s1;
    this.s2=s2;
  }

  public void setColors(int c1, int c2)
  {
    col1=c1;
    col2=c2;
  }

  protected void paint(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, getWidth(), getHeight());
    if(background!=null)g.drawImage(background, getWidth()/2, getHeight()/2, g.VCENTER|g.HCENTER);

    int shift=getWidth()/8;

    g.setColor(0);
    g.setFont(font);
    g.drawString(title, getWidth()/2, getHeight()/4, g.BASELINE|g.HCENTER);
    g.drawString(s1, shift, 5*getHeight()/8+2, g.TOP|g.LEFT);
    g.drawString(s2, getWidth()-shift, 5*getHeight()/8+2, g.TOP|g.RIGHT);
    // The literal is a single backslash character, giving a label such as 3\10.
    g.drawString(value+"\\"+max_value, getWidth()/2, 6*getHeight()/8, g.TOP|g.HCENTER);
    // Bars share three quarters of the width and the row starts so it sits centred: width 240 and
    // max_value 10 give bars 18 wide starting at x 30.
    int width=3*getWidth()/4/max_value;
    int x=getWidth()/2-(max_value/2)*width;
    // Each bar is one height step taller than the one before, with all bottoms on the line at 5/8
    // of the height.
    int height=(getHeight()/4)/max_value;
    if(width<1)width=1;
    if(height<1)height=1;
    int y;
    for(int p=1;p<=max_value;p++)
    {
      if(p>value)g.setColor(col1);
      else g.setColor(col2);
      // When a step would round below one pixel, heights are computed in proportion instead, so
      // the tallest bar still reaches a quarter of the height.
      if((getHeight()/4)/max_value<1)
        y=5*getHeight()/8-(getHeight()*p/4)/max_value;
      else
        y=5*getHeight()/8-(p)*height;
      // width-1 leaves a one-pixel gap between neighbouring bars.
      g.fillRect(x+(p-1)*width, y, width-1, 5*getHeight()/8-y);
    }
  }
}
