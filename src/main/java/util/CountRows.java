/*
 * Word-wraps text into rows no wider than a pixel width, measuring each character with the given
 * font. Rows break at each '\n', at the last blank before the width is exceeded, or inside a word
 * when the row has no blank; the result always has at least one row.
 */
package util;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class CountRows {
  private Font font;
  private int list_width;
  public CountRows(int width,Font font) {
    list_width = width;
    this.font = font;
  }
  public Vector rows(String s) {
    Vector item = new Vector();
    if(s.equals("")){
      item.addElement(""); 
      return item;
    }
    boolean was_char = false;
    boolean was_blank = true;
    // fch is the current row's first index, lch its last non-blank index, lbl the blank before the
    // current word; len is the row width and len2 the current word's width.
    int fch = -1;
    int lch = -1;
    int lbl = 0;
    int len = 0, len2 = 0;
    int ch;
    int z = 0;
    for (z = 0; z < s.length(); z++) {
      ch = s.charAt(z);
      if(ch == '\n'){
        if (lch < 0 || (was_char))
          lch = z - 1;
        if (fch < 0)
          fch = z;
        item.addElement(s.substring(fch,lch + 1)); // pridat novy riadok
        len = 0; len2 = 0; was_blank = true; was_char = false;
        fch = z + 1; lch = -1;
      }
      else{
        int p = font.charWidth((char)ch);
        len += p;
        len2 += p;
        if (ch != ' ') {
          if (was_blank) {
            lbl = z - 1;
            len2 = p;
          } 
          was_char = true; was_blank = false;
          if (fch < 0)
            fch = z;
          if (lch < 0)
            lch = z;
          if (len > list_width) { // dosial prekroceni sirka...
            if (lbl < fch) { // nebola medzera... rozdelit slovo
              lbl = z - 1;
              lch = z - 1;
              len2 = p;
            }
            len = len2;
            item.addElement(s.substring(fch,lch + 1));
            fch = lbl + 1;
            lch = lbl;
          }
        } else {
          if (was_char)
            lch = z - 1;
          was_blank = true; was_char = false;
        }
      }
    }
    if (fch < 0)
      fch = z;
    // The tail is always added, so text ending in '\n' yields a final empty row.
    item.addElement(s.substring(fch));
    return item;
  }
}
