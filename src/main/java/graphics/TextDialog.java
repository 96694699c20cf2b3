/*
 * Read-only scrolling text viewer: set_text splits the text into rows once, and position is the
 * first row shown. When the rows fit on one screen the text is re-split for a wider area and no
 * scroll bar is made; otherwise a ScrollBar with max_pos+1 positions follows position. FIRE
 * forwards fire_command, when set, to the listener from setCommandListener.
 */
package graphics;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.CountRows;

public class TextDialog extends Canvas
{
 private Vector text;
 private Image back;
 protected ScrollBar scroll_bar;
 private CountRows cr;
 private int shift;
 private Font font;
 private int font_height;
 private int rows_per_screen;
 /**
  * First row shown, kept within 0..max_pos by the keys.
  */
 private int position=0;
 private int max_pos;
 private int bar_size=0;

 private CommandListener cmd;

 private Command fire_command;

 private int textcolor=0x000000;
 private int backcolor=0xFFFFFF;

 public TextDialog(String text, Font font, Image back, Command fire_command)
 {
  max_pos=1;
  scroll_bar=null;
  this.back=back;
  if(font==null)this.font=Font.getDefaultFont();
  else this.font = font;
  shift=0;
  font_height=this.font.getHeight();
  // No extra spacing is added to font_height here, unlike GList's +2.
  rows_per_screen=getHeight()/font_height;
  bar_size=(getWidth()/30)+1;
  cr = new CountRows(getWidth()-2*bar_size, this.font);
  set_text(text);
  this.fire_command=fire_command;
  repaint();
 }

 protected void showNotify()
 {
  repaint();
 }

 public void set_text(String text)
 {
  position=0;
  this.text=cr.rows(text);
  scroll_bar=null;
  // 30 rows at 20 per screen give max_pos 10 and a scroll bar with 11 positions.
  max_pos=this.text.size()-rows_per_screen;
  if(max_pos<1)
  {
    // Text that fits is re-split with only bar_size reserved, since no bar will be drawn.
    CountRows wide = new CountRows(getWidth()-bar_size, font);
    this.text=wide.rows(text);
    max_pos=0;
  }
  else
  {
   scroll_bar = new ScrollBar();
   scroll_bar.setParameters(max_pos+1, getWidth(), getHeight());
  }
  repaint();
 }

 public void set_fire_command(Command fc)
 {
   fire_command=fc;
 }

 /**
  * The colour setters do not repaint.
  */
 public void set_textcolor(int col)
 {
   textcolor=col;
 }

 public void set_backcolor(int col)
 {
   backcolor=col;
 }

 public ScrollBar get_scrollbar()
 {
   return scroll_bar;
 }

 public void setCommandListener(CommandListener cmdls)
 {
  cmd=cmdls;
  super.setCommandListener(cmdls);
 }

 protected void keyPressed(int keyCode)
 {
  int key = getGameAction(keyCode);
  switch(key)
  {
   case UP:
    position--;
    // UP and DOWN move one row, clamped to 0..max_pos.
    if(position<1)position=0;
    break;
   case DOWN:
    position++;
    if(position>=max_pos)position=max_pos;
    break;
   case LEFT:
    // LEFT and RIGHT move a page less one row, so one row stays visible across the jump.
    position-=rows_per_screen-1;
    if(position<0)position=0;
    break;
   case RIGHT:
    position+=rows_per_screen-1;
    if(position>=max_pos)position=max_pos;
    break;
   case FIRE:
     if(fire_command!=null)cmd.commandAction(fire_command, this);
     return;
  }
  repaint();
 }

 protected void paint(Graphics g)
 {
  g.setFont(font);
  g.setColor(backcolor);
  g.fillRect(0, 0, getWidth(), getHeight());
  g.setColor(textcolor);
  if(back!=null)g.drawImage(back, getWidth()/2, getHeight()/2, g.VCENTER|g.HCENTER);
  // Draws up to rows_per_screen+1 rows so a partly visible row fills the bottom.
  for(int i=position;i<text.size() && i<=position+rows_per_screen;i++)
  {
   g.drawString((String)text.elementAt(i), bar_size/2, 2+(i-position)*font_height, g.TOP|g.LEFT);
  }
  if(scroll_bar!=null)scroll_bar.paint(position, g);
 }

}
