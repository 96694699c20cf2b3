/*
 * Horizontal progress bar at a fixed rectangle, painted by its owner, whose fill grows on each
 * working call. setLength sets how many calls fill the bar, reset starts over, and nothing is
 * drawn until start or the first working call.
 */
package graphics;

import javax.microedition.lcdui.Graphics;

public class ProgressBar
{
  /**
   * Fill width in pixels, kept at most status_width-3, the inner width left inside the two frames.
   */
  private int status;
  private int step;
  /**
   * Calls since the last added pixel when len exceeds the inner width.
   */
  private int calls;
  private int status_x;
  private int status_y;
  private int status_width;
  private int status_height;
  private int len;
  private boolean draw;

  private static int border_color=0x8D8D8D;
  private static int rect_color=0x000000;
  private static int fill_color=0xCDCDCD;

  public ProgressBar(int status_x, int status_y, int status_width, int status_height)
  {
    this.status_x=status_x;
    this.status_y=status_y;
    this.status_width=status_width;
    this.status_height=status_height;
    draw=false;
    reset();
  }

  public void reset()
  {
    status=0; 
    step=0;
    calls=0;
    len=1;
    draw=false;
  }

  /**
   * If len exceeds the inner width, step counts calls per pixel, otherwise pixels per call. With
   * an inner width of 100, len 400 gives 4 and len 20 gives 5. len must not be 1 in the second
   * mode.
   */
  public void setLength(int len)
  {
    this.len=len;
    if(this.len<1)this.len=1;
    if(len>status_width-3)step=this.len/(status_width-3);
    else step=(status_width-3)/(len-1);
  }

  public void start()
  {
    status++;
    draw=true;
  }

  /**
   * Returns true when the bar changed and should be repainted. The first call after reset only
   * turns drawing on with a 1-pixel fill. When len exceeds the inner width, one pixel is added
   * every step calls; otherwise step pixels are added per call.
   */
  public boolean working()
  {
    if(!draw)
    {
      start();
      return true;
    }
    if(len>status_width-3)
    {
      if(calls>=len)return false;
      calls++;
      if(calls>=step)
      {
        status++;
        calls=0;
      }
      else return false;
    }
    else
    {
      status+=step;
    }
    if(status>status_width-3)status=status_width-3;
    return true;
  }

  /**
   * Fills status pixels inside the frames, draws the black outer and grey inner frames, then
   * restores the caller's colour.
   */
  public void paint(Graphics g)
  {
    if(draw)
    {
      int col=g.getColor();
      g.setColor(fill_color);
      g.fillRect(status_x+2, status_y+2, status, status_height-3);
      g.setColor(rect_color);
      g.drawRect(status_x, status_y, status_width, status_height);
      g.setColor(border_color);
      g.drawRect(status_x+1, status_y+1, status_width-2, status_height-2);
      g.setColor(col);
    }
  }

}
