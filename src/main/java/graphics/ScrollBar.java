/*
 * Vertical scroll bar along the right edge of a canvas, with a thumb marking one position out of
 * maxIndex. setParameters must supply a positive maxIndex before paint, which divides by it.
 */
package graphics;

import javax.microedition.lcdui.Graphics;

public class ScrollBar
{
 private int maxIndex;
 private int barWidth;
 private int canvasWidth;
 private int canvasHeight;
 /**
  * The bar is the canvas width divided by this, e.g. 8 pixels on a 240-wide canvas.
  */
 public static final int ScrollBarSizeIndex=30;

  private int col1=0x2E3F5A;
  private int col2=0x8BA0C5;
  private int col3=0x4A6693;
  private int col4=0x744D4F;
  private int col5=0;

  /**
   * Each layer is drawn only when its colour is above 0, so 0 (black) hides that layer.
   */
  public void setColors(int col1, int col2, int col3, int col4)
  {
    this.col1=col1;
    this.col2=col2;
    this.col3=col3;
    this.col4=col4;
  }

 public void setParameters(int maxInd, int canWidth, int canHeight)
 {
  maxIndex=maxInd;
  barWidth=canWidth/ScrollBarSizeIndex;
  canvasHeight=canHeight;
  canvasWidth=canWidth;
 }

 public void paint(int index, Graphics g)
 {
   int ix;
   int ix2;
   if(col1>0)
   {
    g.setColor(col1);
    g.fillRect(canvasWidth-barWidth, 0, barWidth, canvasHeight);
   }
   // The thumb spans the index's share of the height: height 300, maxIndex 10 and index 3 give top
   // 90 and height 30; the difference form spreads rounding across positions.
   ix=(canvasHeight*(index))/maxIndex;
   ix2=(canvasHeight*(index+1))/maxIndex-(canvasHeight*index/maxIndex);
   if(col2>0)
   {
    g.setColor(col2);
    g.fillRect(canvasWidth-barWidth+1, ix, barWidth-2, ix2);
   }
   if(col3>0)
   {
    g.setColor(col3);
    g.drawRect(canvasWidth-barWidth+1, ix, barWidth-2, ix2);
   }
   if(col4>0)
   {
    g.setColor(col4);
    // Outer frame sits one pixel beyond the thumb at top and bottom.
    g.drawRect(canvasWidth-barWidth, ix-1, barWidth-2+2, ix2+2);
   }
 }

}
