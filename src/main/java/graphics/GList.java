/*
 * Displays a vertically scrolling, selectable list of strings on a Canvas, where each string may
 * take several screen rows as split by count_rows. paint lays out the visible window either
 * forward from first_displayed_index or backward from last_displayed_index, as chosen by
 * first_priority. It then writes back the edge index it did not start from, plus
 * displayed_items_count. keyPressed reads those values from the previous paint to decide when the
 * window must scroll, so the edge indexes are only current after a paint. A temporary "----" entry
 * serves as a wrap-around separator during paint when the list overflows, and scroll_bar's item
 * count is kept in step by append, delete and removeAllItems.
 */
package graphics;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import util.CountRows;

public class GList extends Canvas
{
 protected String list_title;
 protected int selected_index;
 protected int fontHeight;
 /**
  * first_displayed_index and last_displayed_index bound the visible window; paint recomputes
  * whichever one is not the anchor.
  */
 protected int first_displayed_index;
 protected int last_displayed_index;
 /**
  * Number of whole items counted in the last paint; it starts at rows_per_screen, and any value
  * below items.size() is taken by keyPressed and paint to mean the list overflows the screen.
  */
 protected int displayed_items_count;
 /**
  * True anchors the layout at the top edge (first_displayed_index), false at the bottom edge
  * (last_displayed_index).
  */
 protected boolean first_priority;
 protected CountRows count_rows;
 protected Vector items;
 protected Font font;
 protected int rows_per_screen;
 /**
  * Half of the pixels left below the last full row, added to every row's y so the rows sit centred
  * vertically.
  */
 protected int shift;
 protected int list_width;
 protected int bar_size;
 protected Image background;

 public ScrollBar scroll_bar;

 protected CommandListener cmd;

// Colors
 protected int background_color=0xFFFFFF;
 /**
  * Used as the fill behind the selected item; MIDP setColor ignores the top byte, so only 0x8496CA
  * is painted.
  */
 protected int frame_color=0x808496CA;
 protected int text_color=0;

  public void setColors(int bc, int fc, int tc)
  {
    background_color=bc;
    frame_color=fc;    
    text_color=tc;
  }

  /**
   * Restores the defaults without repainting, unlike the single-colour setters below.
   */
  public void setColors()
  {
    background_color=0xFFFFFF;
    frame_color=0x808496CA;
    text_color=0;
  }

 protected void showNotify()
 {
  repaint();
 }

 public void setBackgroundColor(int c)
 {
   background_color=c;
   repaint();
 }

 public void setFrameColor(int c)
 {
   frame_color=c;
   repaint();
 }

 public void setTextColor(int c)
 {
   text_color=c;
   repaint();
 }

 public void setCommandListener(CommandListener cmdls)
 {
  cmd=cmdls;
  super.setCommandListener(cmdls);
 }

 /**
  * Selection and window go back to the top with the top edge as anchor; font and colours are kept.
  */
 public void removeAllItems()
 {
  items = new Vector();
  selected_index=0;
  first_displayed_index=0;
  first_priority = true;
  scroll_bar.setParameters(items.size(), getWidth(), getHeight());
  repaint();
 }

 /**
  * Geometry comes from the canvas size at this moment: a 240x320 canvas and a font 16 high give
  * fontHeight 18, bar_size 9, list_width 222, rows_per_screen 17, and the 14 spare pixels give
  * shift 7.
  */
 public void create(String title, Image back, Font f)
 {
  setTitle(title);
  items = new Vector();
  selected_index=0;
  first_displayed_index=0;
  first_priority = true;
  font = f;
  fontHeight=font.getHeight()+2;
  background=back;
  scroll_bar = new ScrollBar();
  scroll_bar.setParameters(items.size(), getWidth(), getHeight());
  bar_size=(getWidth()/30)+1;
  list_width=getWidth()-2*bar_size;
  count_rows = new CountRows(list_width, font);
  rows_per_screen=getHeight()/fontHeight;
  displayed_items_count=rows_per_screen;
  shift=(getHeight()%fontHeight)/2;
  setColors();
  repaint();
 }

 public GList(String title, Image back, Font f)
 {
  create(title, back, f);
 }

 public GList(String title, Image back, int font_size)
 {
  // Bold system face, with font_size passed as the size constant.
  create(title, back, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, font_size));
 }

 /**
  * Walks backward from index, adding each item's row count until rows_per_screen rows are used; -1
  * stands for the one-row separator, and going below it wraps to the last item. The final i++
  * drops the item that completed the count. With one-row items, 3 rows per screen and index 5, it
  * visits 4, 3, 2 and returns 3, so the old first item ends the new page.
  */
 private int itemBefore(int index)
 {
  int i=index;
  int r=0;
  while(r<rows_per_screen)
  {
   i--;
   if(i<-1)i=items.size()-1;
   if(i==-1)r++;
   else r+=count_rows.rows((String)items.elementAt(i)).size();
  }
  i++;
  // i equals items.size() when the walk stopped on the wrapped-to last item, which maps back to 0.
  if(i>=items.size())i=0;
  return i;
 }

 /**
  * Mirror of itemBefore, going forward. Slot items.size() counts as one row for the separator,
  * and stepping past it wraps to 0.
  */
 private int itemAfter(int index)
 {
  int i=index;
  int r=0;
  while(r<rows_per_screen)
  {
   i++;
   if(i>items.size())i=0;
   if(i==items.size())r++;
   else r+=count_rows.rows((String)items.elementAt(i)).size();
  }
  i--;
  if(i<0)i=items.size()-1;
  return i;
 }

 /**
  * Only the scroll bar's count is updated here; the window is recomputed by the repaint.
  */
 public void append(String item)
 {
  items.addElement(item);
  scroll_bar.setParameters(items.size(), getWidth(), getHeight());
  repaint();
 }

 /**
  * Size is unchanged, so the scroll bar keeps its count.
  */
 public void setItem(String s, int num)
 {
  items.setElementAt(s, num);
  repaint();
 }

 /**
  * selected_index and the window indexes are left as they are.
  */
 public void delete(int elNum)
 {
  items.removeElementAt(elNum);
  scroll_bar.setParameters(items.size(), getWidth(), getHeight());
  repaint();
 }

 /**
  * An empty list reports -1 whatever selected_index holds.
  */
 public int getSelectedIndex()
 {
  if(!items.isEmpty())return selected_index;
  return -1;
 }

 public int getFirstDisplayedIndex()
 {
  return first_displayed_index;
 }

 public int getLastDisplayedIndex()
 {
  return last_displayed_index;
 }

 public boolean firstPriority()
 {
  return first_priority;
 }

 public boolean isEmpty()
 {
  return items.isEmpty();
 }

 /**
  * Any failure, such as an index outside the list, yields an empty string instead of an exception.
  */
 public String getString(int elNum)
 {
  String str;
  try{str = (String)items.elementAt(elNum);}
  catch(Exception e){str="";}
  return str;
 }

 /**
  * Restores the previous colour after the fill, so text drawn afterwards keeps the caller's
  * colour; returns the same Graphics.
  */
 public Graphics drawSelection(int x, int y, int width, int height, int color, Graphics g)
 {
  int col=g.getColor();
  g.setColor(color);
  g.fillRect(x, y, width, height);
  g.setColor(col);
  return g;
 }

 /**
  * Moves the selection with wrap-around. The window scrolls only when the last paint counted fewer
  * items than the list holds and the selection sits on the edge being crossed, and first_priority
  * tells the next paint which edge to anchor.
  */
 protected void keyPressed(int keyCode)
 {
  int key = getGameAction(keyCode);
  switch(key)
  {
   case UP:
    // UP at the top edge shifts the window one item up, wrapping from 0 to the last item.
    if(displayed_items_count<items.size() && first_displayed_index==selected_index)
    {
     first_priority=true;
     first_displayed_index--;
     if(first_displayed_index<0)first_displayed_index=items.size()-1;
    }
    selected_index--;
    if(selected_index<0)selected_index=items.size()-1;
    break;
   case DOWN:
    // DOWN at the bottom edge advances the last item and anchors at the bottom, so paint derives
    // the matching first item.
    if(displayed_items_count<items.size() && last_displayed_index==selected_index)
    {
     last_displayed_index++;
     first_priority=false;
     if(last_displayed_index>items.size()-1)last_displayed_index=0;
    }
    selected_index++;
    if(selected_index>items.size()-1)
    selected_index=0;
    break;
   // LEFT on a selection below the top only jumps to the window's top item; pressed again from
   // there, the window moves a page back through itemBefore.
   case LEFT:
    if(displayed_items_count<items.size())
    {
     first_priority=true;
     if(selected_index==first_displayed_index)first_displayed_index=itemBefore(first_displayed_index);
    }
    // Keeps the index inside a list that has shrunk since the last paint.
    if(first_displayed_index>=items.size() && !items.isEmpty())first_displayed_index=items.size()-1;
    selected_index=first_displayed_index;
    break;
   // RIGHT mirrors LEFT toward the bottom edge, using itemAfter.
   case RIGHT:
    if(displayed_items_count<items.size())
    {
     first_priority=false;
     if(selected_index==last_displayed_index)last_displayed_index=itemAfter(last_displayed_index);
    }
    if(last_displayed_index>=items.size())last_displayed_index=0;
    selected_index=last_displayed_index;
    break;
   // Hands List.SELECT_COMMAND to the listener stored by setCommandListener and returns without
   // repainting.
   case FIRE:
     cmd.commandAction(List.SELECT_COMMAND, this);
     return;
  }
  repaint();
 }

 public void paint(Graphics g)
 {
  g.setFont(font);
  g.setColor(background_color);
  g.fillRect(0, 0, getWidth(), getHeight());
  if(background!=null)g.drawImage(background, getWidth()/2, getHeight()/2, g.VCENTER|g.HCENTER);
  if(!items.isEmpty())
  {
   // The separator is added when the last paint counted fewer items than the list holds and
   // removed at the end, so callers never see it; with it present the count starts one lower.
   String line="----";
   boolean separator=items.size()>displayed_items_count;
   if(separator)
   {
    items.addElement(line);
    displayed_items_count=-1;
   }
   else displayed_items_count=0;

   g.setColor(text_color);

   Vector item;
   int h;
   int vshift=0;
   int c;
   int z;
   int r=0;
   // Forward mode: items are laid out top-down from first_displayed_index, and r counts rows used.
   if(first_priority)
   {
    c=first_displayed_index;
    // c may run past the end; every access uses c%items.size(), and the check below stops before
    // an item would be drawn twice.
    for(;c<first_displayed_index+rows_per_screen;c++)
    {
     if(c-first_displayed_index<items.size())
     {
      item = count_rows.rows((String)items.elementAt(c%items.size()));
      h=item.size();
      if(selected_index==c%items.size())
      {
       g=drawSelection(0, r*fontHeight+shift, getWidth(), h*fontHeight, frame_color, g);
      }
      vshift=0;
      for(z=0;z<item.size();z++)
      {
       // Continuation rows of a wrapped item are indented 3 pixels.
       if(z>0)vshift=3;
       g.drawString((String)item.elementAt(z), bar_size/2+vshift, 1+r*fontHeight+shift, Graphics.LEFT|Graphics.TOP);
       r++;
       // Reaching the last row pushes r one past rows_per_screen, so the item drawn on the bottom
       // row is handled like a cut-off one: it stays drawn but is not counted, and c steps back to
       // the item before it.
       if(r>=rows_per_screen)
       {
        r++;
        break;
       }
      }
      if(r<=rows_per_screen)
      {
       displayed_items_count++;
       if(r==rows_per_screen)break;
      }
      else
      {
       c--;
       break;
      }
     }
     else
     {
      c--;
      break;
     }
    }
    // Landing on the separator's slot steps back one.
    last_displayed_index=c%items.size();
    if(separator && last_displayed_index==items.size()-1)last_displayed_index--;
   }
   else
   {
    // Backward mode: items are stacked upward from the bottom, r counts rows used from the bottom,
    // and rows that would fall above the top are skipped.
    c=last_displayed_index;
    for(;c>=last_displayed_index-rows_per_screen;c--)
    {
     if(last_displayed_index-c<items.size())
     {
      // The guard above keeps c above last_displayed_index-items.size(), so adding items.size()
      // before the modulo keeps the index non-negative.
      item = count_rows.rows((String)items.elementAt((c+items.size())%items.size()));
      h=item.size();
      if(selected_index==((c+items.size())%items.size()))
      {
       // Top of the item's block: canvas height 320, fontHeight 18, shift 7, r 0 and h 2 give y
       // 320-1-36-7 = 276.
       g=drawSelection(0, getHeight()-1-(r+h)*fontHeight-shift, getWidth(), h*fontHeight, frame_color, g);
      }
      r+=h;
      vshift=0;
      for(z=0;z<h;z++)
      {
       if(z>0)vshift=3;
       // For z 0 the row's top is getHeight()-r*fontHeight-shift, with later rows one fontHeight
       // lower each.
       if(r-z<=rows_per_screen)
       {
        g.drawString((String)item.elementAt(z), bar_size/2+vshift, getHeight()-(r-z)*fontHeight-shift, Graphics.LEFT|Graphics.TOP);
       }
      }

      if(r<=rows_per_screen)
      {
       displayed_items_count++;
       if(r==rows_per_screen)break;
      }
      else
      {
       // An item that did not fit completely is dropped, so first_displayed_index becomes the
       // next, fully shown item.
       c++;
       break;
      }
     }
     else
     {
      c++;
      break;
     }
    }
    first_displayed_index=(c+items.size())%items.size();
   }

   // Removes the separator again so items holds only caller entries between paints.
   if(separator)items.removeElementAt(items.size()-1);
  }

  // The thumb follows the selection, not the window.
  if(items.size()>0)scroll_bar.paint(selected_index, g);
 }

 public void setSelectedIndex(int index)
 {
  selected_index=index;
 }

 /**
  * No repaint or range check; first_priority decides whether this index or the last one anchors
  * the next paint.
  */
 public void setFirstDisplayedIndex(int index)
 {
  first_displayed_index=index;
 }

 public void setLastDisplayedIndex(int index)
 {
  last_displayed_index=index;
 }

 public void setFirstPriority(boolean priority)
 {
  first_priority=priority;
 }
}
