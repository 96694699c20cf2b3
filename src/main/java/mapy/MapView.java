/*
 * Shows a scrollable map assembled from a 3x3 grid of MapBlock images and fetches neighbouring
 * blocks through Maps as the view moves past the grid's edge. Arrow keys change hor_pos/vert_pos
 * in units of a quarter screen, and viewedImage turns that position into a grid cell. An empty
 * cell is filled from a small coordinate cache or, after a yes/no overlay, by a download whose
 * result comes back through commandAction as update_data or error. The status field records why a
 * block was requested, and updateData uses it to either rebuild the grid around the block or place
 * it into the existing grid, shifting the grid when needed. Views are also kept in a bounded
 * back/forward history, saved through MapHandler, or sent as a WAP push by SMS.
 */
package mapy;

import graphics.GaugeScreen;
import graphics.TextDialog;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import util.CountRows;
import util.EventHandler;
import util.SMS;

public class MapView extends Canvas implements CommandListener
{
	
	/**
	 * bc and res turn screen offsets into coordinate units: an offset of n pixels at scale s moves
	 * a coordinate by n*bc*s/res.
	 */
	public static final int bc = 254;
	public static final int res = 960000;
	public static final int min_zoom = 0;
	public static final int max_zoom = 30;
	/**
	 * The grid is size by size; viewedImage returns indices shifted by one, so the centre block
	 * sits at index size/2.
	 */
	private final int size = 3;
	
	/**
	 * Copied into cache_size at construction; setCacheSize overrides it, and a size of 0 stops
	 * toCache from storing anything.
	 */
	public static int cache_max_size = 4;
	private int cache_size;
	
	private static int border_color = 0x8D8D8D;
	private static int rect_color = 0x000000;
	private static int fill_color = 0xCDCDCD;
	private Vector cache;
	private Image sign_img;
	private Image point;
	private Image back;
	private TextBox name_request;
	private TextBox number_request;
	/**
	 * Direction of the latest move step, -1, 0 or 1; updateData shifts the grid by these when a
	 * fetched block arrives.
	 */
	private int imgs_shift_x;
	private int imgs_shift_y;
	/**
	 * Offset of the view from the centre block's centre, in x_unit/y_unit steps; neighbouring
	 * block centres are five steps apart.
	 */
	private int vert_pos;
	private int hor_pos;
	/**
	 * Position before the latest key press, restored when a fetch is declined, fails or the
	 * overlay is dismissed.
	 */
	private int last_vpos;
	private int last_hpos;
	/**
	 * Position saved when the fetch question appears; commandAction first calls asked(false),
	 * which rolls back to last_*pos, so yes restores these.
	 */
	private int hpos_down;
	private int vpos_down;
	private boolean moving;
	/**
	 * 1 new search, 2 neighbour fetch, 3 saved map load, 4 history step, 5 zoom; updateData and
	 * processError branch on it.
	 */
	private int status;
	
	private MapBlock[][] maps;
	private MapBlock current_block;
	private Location loc;
	
	/**
	 * Direction of the last history step, so processError can step on in the same direction past
	 * an entry that fails.
	 */
	private boolean history_previous;

	private CountRows rows;
	private int font_height;
	private Key key;
	/**
	 * Map coordinates of the centre block; y is decreased as vert_pos grows, so the two axes run
	 * opposite ways.
	 */
	private long coor_x;
	private long coor_y;
	/**
	 * Coordinates before the latest change, restored by processError.
	 */
	private long last_cx;
	private long last_cy;
	private long scale;
	private int scale_level;
	
	/**
	 * Block images are twice the screen size, the same size Maps is constructed with, so one image
	 * is 8 x_units wide.
	 */
	private int img_width;
	private int img_height;
	/**
	 * With size 3 a unit is a quarter of the screen, so five units equal 5/8 of an image, the
	 * distance between block centres used in every coordinate jump.
	 */
	private int x_unit;
	private int y_unit;
	
	/**
	 * Marker offset from the screen centre in pixels, clamped to half the screen in keyPressed.
	 */
	private int sign_x;
	private int sign_y;
	private boolean sign;
	private boolean asked = false;
	private boolean overwrite;
	private Font font;
	/**
	 * A fresh id is made for each new location or load and passed with every Maps request.
	 */
	private String lid;
	/**
	 * One of move, zoom, load or new, passed to Maps.getMap with each request.
	 */
	private String operation;
	
	private TextDialog sign_request;
	private TextDialog error;
	private TextDialog save_request;
	private TextDialog send_request;
	private Display display;
	private GaugeScreen zoom_meter;
	private Maps maps_data;
	private Point down;
	private Displayable backsc;
	private Displayable next_screen;
	private CommandListener cmdls;
	private BadKey badKey;
	private MapHandler map_handler;
	
	private Vector history;
	private int history_position;
	private int history_max_size = 20;
	private EventHandler event_handler;
	
	private WapPush wappush;
	
	/**
	 * Screen width and height are read once here, so units and image sizes keep the dimensions the
	 * canvas has at construction.
	 */
	public MapView(Image back, Display display, Key key, MapHandler map_handler)
	{
		
		moving = false;
		status = 0;
		overwrite = false;
		
		this.map_handler = map_handler;
		
		cache = new Vector();
		cache_size = cache_max_size;
		
		wappush = new WapPush();
		wappush.setCommandListener(this);
		
		this.display = display;
		this.key = key;
		
		coor_x = 0;
		coor_y = 0;
		
		try
		{
			// Screens below 128 pixels high get the smaller icons; a load failure leaves the image
			// null, and paint and onSendCommand check for that.
			if (getHeight()>=128)
				point = Image.createImage("/sipkab24.png");
			else
				point = Image.createImage("/sipkab14.png");
		}
		catch (Exception e)
		{
			point = null;
		}
		
		try
		{
			if (getHeight()>=128)
				sign_img = Image.createImage("/sign24.PNG");
			else
				sign_img = Image.createImage("/sign14.PNG");
		}
		catch (Exception e)
		{
			sign_img = null;
		}
		
		name_request = new TextBox("Uložit jako","",50,TextField.ANY);
		name_request.addCommand(Commands.save);
		name_request.addCommand(Commands.back);
		name_request.setCommandListener(this);
		
		number_request = new TextBox("Číslo příjemce","",50,TextField.PHONENUMBER);
		number_request.addCommand(Commands.send);
		number_request.addCommand(Commands.back);
		number_request.setCommandListener(this);
		
		// This routes through the override below, so cmdls and the canvas listener both become
		// this view.
		this.setCommandListener(this);
		addCommand(Commands.back);
		addCommand(Commands.zoom_shift);
		addCommand(Commands.send);
		addCommand(Commands.save);
		
		zoom_meter = new GaugeScreen(back, Commands.ok);
		zoom_meter.setCommandListener(this);
		zoom_meter.addCommand(Commands.ok);
		zoom_meter.addCommand(Commands.back);
		zoom_meter.setMaxValue(max_zoom);
		zoom_meter.setTitle("Přiblížení");
		zoom_meter.setLegend("Nejdál","Nejblíž");
		
		send_request = new TextDialog("",Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),back,Commands.yes);
		send_request.addCommand(Commands.yes);
		send_request.addCommand(Commands.no);
		send_request.setCommandListener(this);
		
		save_request = new TextDialog("Zadaný název již existuje, přejete si přepsat uloženou mapu?",Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), back, Commands.no);
		save_request.addCommand(Commands.yes);
		save_request.addCommand(Commands.no);
		save_request.setCommandListener(this);
		
		sign_request = new TextDialog("Přejete si označit objekt pro příjemce?", Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), back, Commands.yes);
		sign_request.addCommand(Commands.yes);
		sign_request.addCommand(Commands.no);
		sign_request.set_fire_command(Commands.yes);
		sign_request.setCommandListener(this);
		
		maps_data = new Maps(key,getWidth()*2,getHeight()*2);
		maps_data.setCommandListener(this);
		
		badKey = new BadKey(display, key, back);
		
		vert_pos = 0;
		hor_pos = 0;
		
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		rows = new CountRows(getWidth()-8, font);
		this.back = back;
		maps = new MapBlock[size][size];
		
		font_height = font.getHeight();
		
		img_width = getWidth()*2;
		img_height = getHeight()*2;
		
		x_unit = getWidth()/(size+1);
		y_unit = getHeight()/(size+1);
		
		// -1 marks an empty history, so the first addToHistory moves the position to 0.
		history_position = -1;
		history = new Vector();
	}
	
	/**
	 * Previous is offered only when an earlier entry exists and next only when a later one does.
	 */
	private void historyCommands()
	{
		removeCommand(Commands.previous);
		removeCommand(Commands.next);
		if(history.size() > 0)
		{
			if(history_position > 0) addCommand(Commands.previous);
			if(history_position < (history.size()-1) ) addCommand(Commands.next);
		}
	}
	
	/**
	 * Returns null when already at the first entry; next does the same at the last entry.
	 */
	private Location previous()
	{
		if(history_position > 0)
		{
			history_position--;
			historyCommands();
			return (Location) history.elementAt(history_position);
		} else return null;
	}
	
	private Location next()
	{
		if(history_position < (history.size()-1))
		{
			history_position++;
			historyCommands();
			return (Location) history.elementAt(history_position);
		} else return null;
	}
	
	/**
	 * Entries after the current position are dropped before adding, as a browser does; at 20
	 * entries the oldest goes and the position moves back one, e.g. position 19 becomes 18, then
	 * 19 again for the new entry.
	 */
	private void addToHistory(Location l)
	{
		while((history_position+1) < history.size())
		{
			history.removeElementAt(history.size()-1);
		}
		if(history.size() >= history_max_size)
		{
			history.removeElementAt(0);
			history_position--;
		}
		
		history_position++;
		
		history.addElement(l);
		historyCommands();
	}
	
	public void setEventHandler(EventHandler eh)
	{
		event_handler = eh;
	}
	
	public void setCacheSize(int i)
	{
		cache_size = i;
	}
	
	public void setCommandListener(CommandListener c)
	{
		cmdls = c;
		super.setCommandListener(c);
	}
	
	protected void showNotify()
	{
		repaint();
	}
	
	
	// index of the block in the 3x3 grid that is visible at the given position
	private Point viewedImage(int hor_pos, int vert_pos)
	{
		// The absolute value is rounded before the sign is restored, so -2..2 give 0, 3..7 give 1
		// and -3..-7 give -1; e.g. -8 gives (8+2)/5=2, index -1, outside the grid.
		int i = (Math.abs(hor_pos)+2)/5;
		if(hor_pos < 0) i = -i;
		
		int j = (Math.abs(vert_pos)+2)/5;
		if(vert_pos < 0)j = -j;
		
		return new Point(i+1,j+1);
	}
	
	protected void keyPressed(int keyCode)
	{
		operation = "move";
		int key = getGameAction(keyCode);
		// While the question is shown, fire accepts it; any other key dismisses it, restoring the
		// old position, and is then handled as a normal key.
		if(asked)
		{
			if(key == Canvas.FIRE)
			{
				commandAction(Commands.yes, this);
				return;
			}
			else asked(false);
		}
		
		last_vpos = vert_pos;
		last_hpos = hor_pos;
		
		boolean imgs_shift = false;
		imgs_shift_y = 0;
		imgs_shift_x = 0;
		moving = false;
		
		// Digit keys 1 and 3 zoom out and in through commandAction and end handling before any
		// movement.
		switch(keyCode)
		{
			case '1':
				commandAction(Commands.zoom_out, this);
				return;
			case '3':
				commandAction(Commands.zoom_in, this);
				return;
		}
		
		switch(key)
		{
			case Canvas.DOWN:
				// In marking mode the arrows move the marker three pixels instead of moving the
				// map.
				if(!sign)
				{
					vert_pos++;
					imgs_shift_y = 1;
					moving = true;
				} else
				{
					sign_y+=3;
					if(sign_y > getHeight()/2) sign_y = getHeight()/2;
				}
				break;
			case Canvas.UP:
				if(!sign)
				{
					vert_pos--;
					imgs_shift_y = -1;
					moving = true;
				} else
				{
					sign_y-=3;
					if(sign_y < -getHeight()/2) sign_y = -getHeight()/2;
				}
				break;
			case Canvas.RIGHT:
				if(!sign)
				{
					hor_pos++;
					imgs_shift_x = 1;
					moving = true;
				} else
				{
					sign_x+=3;
					if(sign_x > getWidth()/2) sign_x = getWidth()/2;
				}
				break;
			case Canvas.LEFT:
				if(!sign)
				{
					hor_pos--;
					imgs_shift_x = -1;
					moving = true;
				} else
				{
					sign_x-=3;
					if(sign_x < -getWidth()/2) sign_x = -getWidth()/2;
				}
				break;
			case Canvas.FIRE:
				if(sign)
				{
					commandAction(Commands.sign, this);
					return;
				}
				if(asked)
				{
					commandAction(Commands.yes, this);
					return;
				}
				commandAction(Commands.zoom_shift, this);
				break;
		}
		
		Point p = viewedImage(hor_pos, vert_pos);
		
		boolean ok = false;
		
		// A cell inside the grid that is empty is filled in place; a cell outside the grid needs
		// the grid shifted.
		if(check(p.x,p.y)) {
			if(maps[p.x][p.y] != null)
			{
				ok = true;
			}
		} else imgs_shift = true;
		
		if(!ok)
		{
			status = 2;
			down = new Point(p.x-1,p.y-1);
			// For an in-grid cell the step directions are cleared, so updateData only fills the
			// cell and does not shift.
			if(!imgs_shift)
			{
				imgs_shift_x = 0;
				imgs_shift_y = 0;
			}
			// down is the cell's offset from the centre and reaches -2 or 2 when the step leaves
			// the grid; e.g. hor_pos -8 gives index -1 and down.x -2, so cx is two 5/8-image jumps
			// left.
			long cx = coor_x + down.x * (5 * (img_width*bc*scale/res) / 8);
			long cy = coor_y - down.y * (5 * (img_height*bc*scale/res) / 8);
			last_cx = coor_x;
			last_cy = coor_y;
			
			// A cached neighbour is shown at once; otherwise the overlay asks before anything is
			// downloaded.
			if(getCachedBlock(cx,cy,scale_level) != null)
			{
				downloadImage(down.x,down.y);
			} else asked(true);
		}
		repaint();
	}
	
	public boolean check(long x, long y)
	{
		if(x < 0) return false;
		if(x >= size) return false;
		if(y < 0) return false;
		if(y >= size) return false;
		return true;
	}
	
	/**
	 * While the question is shown the view is drawn at the position before the key press.
	 */
	protected void paint(Graphics g)
	{
		int hp,vp;
		if(asked)
		{
			hp = last_hpos;
			vp = last_vpos;
		} else
		{
			hp = hor_pos;
			vp = vert_pos;
		}
		
		Point p = viewedImage(hp,vp);
		
		g.setColor(0xffffff);
		g.fillRect(0,0,getWidth(),getHeight());
		if(maps != null)
		{
			if( (check(p.x,p.y)) && (maps[p.x][p.y] != null) )
			{
				// Offset from the screen centre to the block centre in units; e.g. hp 3 in cell 2
				// gives 5-3=2 units right.
				int cx = 5*(p.x-1) - hp;
				int cy = 5*(p.y-1) - vp;
				MapBlock block = maps[p.x][p.y];
				current_block = block;
				g.drawImage(block.map,getWidth()/2+cx * x_unit, getHeight()/2+cy * y_unit, Graphics.VCENTER | Graphics.HCENTER);
				
				if(!sign)
				{
					// The location pointer is drawn only on the block whose coordinates equal the
					// location's px/py, anchored at that block's centre.
					if(block.coor_x == loc.px && block.coor_y == loc.py)
					{
						if(point != null)
						{
							g.drawImage(point,getWidth()/2+cx * x_unit,getHeight()/2+cy * y_unit,Graphics.TOP | Graphics.RIGHT);
						}
					}
				} else
				{
					g.drawImage(sign_img, getWidth()/2 + sign_x, getHeight()/2 + sign_y, Graphics.TOP | Graphics.RIGHT);
				}
			}
			if(asked)
			{
				
				String s = "Chcete stáhnout vedlejší mapu?";
				
				Vector lines = rows.rows(s);
				
				// The overlay box is 10 pixels plus one font height per wrapped line.
				int height = 10+lines.size()*this.font_height;
		
				g.setColor(fill_color);
				g.fillRect(2,2,getWidth()-4,height-4);
				g.setColor(rect_color);
				g.drawRect(0,0,getWidth()-1,height-1);
				g.setColor(border_color);
				g.drawRect(1,1,getWidth()-3,height-3);
				g.setFont(font);
				g.setColor(0x000000);
				for(int i=0;i<lines.size();i++)
				{
					g.drawString((String)lines.elementAt(i),4,5+i*this.font_height,Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}
	
	public void setBackscreen(Displayable disp)
	{
		backsc = disp;
	}
	
	public Displayable getBackscreen()
	{
		return backsc;
	}
	
	/**
	 * false restores the pre-press position and removes yes/no; true saves the current position
	 * for the yes answer.
	 */
	public void asked(boolean asked)
	{
		this.asked = asked;
		if(!asked)
		{
			removeCommand(Commands.yes);
			removeCommand(Commands.no);
			hor_pos = last_hpos;
			vert_pos = last_vpos;
		} else
		{
			addCommand(Commands.yes);
			addCommand(Commands.no);
			hpos_down = hor_pos;
			vpos_down = vert_pos;
		}
	}
	
	/**
	 * With change_coordinates the centre moves to the point now in view, using the old scale, so
	 * zooming keeps that point; e.g. hor_pos 2 adds 2*x_unit*bc*scale/res to coor_x.
	 */
	public void setZoom(int zoom,boolean change_coordinates)
	{
		operation = "zoom";
		scale_level = zoom;
		zoom_meter.setValue(scale_level);
		if(change_coordinates)
		{
			last_cx = coor_x;
			last_cy = coor_y;
			coor_x += (long)hor_pos * x_unit * bc * scale /res;
			coor_y -= (long)vert_pos * y_unit * bc * scale /res;
		}
	}
	
	/**
	 * Every stored block named like the location is put into the cache first, so the view can be
	 * rebuilt without downloading; a cache smaller than the saved grid evicts those farthest from
	 * the saved view's block.
	 */
	public void loadMap(Location l)
	{
		lid = Mapy.generateLid();
		operation = "load";
		status = 3;
		coor_x = l.cx;
		coor_y = l.cy;
		hor_pos = l.def_x;
		vert_pos = l.def_y;
		scale = l.def_scale;
		setZoom(l.def_scale_level,false);
		imgs_shift_x = 0;
		imgs_shift_y = 0;
		loc = l.getCopy();
		String err = "";
		
		// The saved view's cell and the coordinates of its block are derived the same way
		// keyPressed does for a neighbour.
		Point p = viewedImage(hor_pos, vert_pos);
		down = new Point(p.x-1,p.y-1);
        long cx = coor_x + (5 * (down.x * img_width*bc*scale/res) / 8);
        long cy = coor_y - (5 * (down.y * img_height*bc*scale/res) / 8);
		
		// the cache is trimmed around the block of the saved view, found in a first pass
		for(int pass=0;pass<2;pass++)
		for(int i=0;i<map_handler.mapCount();i++)
		{
			try{
				MapBlock block = map_handler.mapAt(i);
				if(block.name.equals(l.short_desc))
				{
					if(pass == 1) toCache(block);
					else if(block.coor_x == cx && block.coor_y == cy) current_block = block;
				}
			}catch(Exception e)
			{
				err+= e.toString();
			}
		}
		
		// If the saved view's block did not fit in the cache, loading fails with an alert that
		// returns to the back screen.
		if(getCachedBlock(cx,cy,scale_level) != null)
		{
			downloadImage(down.x,down.y);
		} else display.setCurrent(new Alert("Chyba","Chyba při přístupu k mapě.",null,AlertType.INFO),backsc);
	}
	
	/**
	 * A non-saved type starts a new search whose first character picks zoom 14, 17 or 25, other
	 * types keeping the level; a saved type, as from history, restores its stored zoom.
	 */
	public void setLocation(Location l)
	{
		
		lid = Mapy.generateLid();
		last_cx = coor_x;
		last_cy = coor_y;
		coor_x = l.cx;
		coor_y = l.cy;
		imgs_shift_x = 0;
		imgs_shift_y = 0;
		
		if( ! l.type.equals("saved"))
		{
			status = 1;
			if(l.type.charAt(0) == 'O') setZoom(14,false);
			if(l.type.charAt(0) == 'Č') setZoom(17,false);
			if(l.type.charAt(0) == 'U') setZoom(25,false);
		}
		else
		{
			status = 4;
			scale = l.def_scale;
			setZoom(l.def_scale_level,false);
		}
		
		loc = l;
		
		operation = "new";
		
		MapBlock block = null;
		
		if((block = getCachedBlock(coor_x,coor_y,scale_level)) != null)
		{
			updateData(block);
		} else
		{
			maps_data.getMap(coor_x, coor_y, scale_level,operation,lid);
			display.setCurrent(maps_data);
		}
	}
	
	/**
	 * A new dialog is made each time; any command from it sends the display to next through the
	 * first branch of commandAction.
	 */
	public void showString(String text, Command c, Displayable next)
	{
		error = new TextDialog("",Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),back,null);
		error.addCommand(c);
		error.set_fire_command(c);
		error.setCommandListener(this);
		error.set_text(text);
		
		next_screen = next;
		
		error.repaint();
		display.setCurrent(error);
	}
	
	/**
	 * x and y are grid offsets from the centre, -2..2, each worth one 5/8-image jump in
	 * coordinates.
	 */
	public void downloadImage(int x, int y)
	{
        long jump_x = 5 * (img_width*bc*scale/res) / 8;
        long jump_y = 5 * (img_height*bc*scale/res) / 8;
		
        long cx = coor_x + (x * jump_x);
        long cy = coor_y - (y * jump_y);
		
		MapBlock block = null;
		
		if((block = getCachedBlock(cx,cy,scale_level)) != null)
		{
			updateData(block);
		} else
		{
			display.setCurrent(maps_data);
			maps_data.getMap(cx,cy,scale_level,operation,lid);
		}
	}
	
	/**
	 * Evicts the block with the largest coordinate distance (x plus y) from current_block; ties
	 * keep the first, so equal distances remove index 0.
	 */
	public void removeMapBlock()
	{
		if(cache.size() < 1) return;
		long max = 0;
		int max_index = 0;
		for(int i=0;i<cache.size();i++)
		{
			MapBlock bl = (MapBlock)cache.elementAt(i);
			long c = Math.abs(bl.coor_x - current_block.coor_x) + Math.abs(bl.coor_y - current_block.coor_y);
			if( c > max)
			{
				max = c;
				max_index = i;
			}
		}
		
		cache.removeElementAt(max_index);
		
	}
	
	/**
	 * At capacity one block is evicted before adding; duplicates are not checked for.
	 */
	public void toCache(MapBlock block)
	{
		if(cache_size > 0)
		{
			if(cache.size() >= cache_size) removeMapBlock();
			cache.addElement(block);
		}
	}
	
	/**
	 * Blocks must match coordinates and zoom level exactly; the first match found wins.
	 */
	public MapBlock getCachedBlock(long cx, long cy, long sc)
	{
		
		Enumeration enu = cache.elements();
		MapBlock block = null;
		
		while(enu.hasMoreElements())
		{
			block = (MapBlock)enu.nextElement();
			if((cx == block.coor_x) && (cy == block.coor_y) && (sc == block.scale_level) ) return block;
		}
		
		return null;
	}
	
	/**
	 * Called when Maps reports update_data; the block is cached before display and any Throwable
	 * becomes an error message.
	 */
	public void updateData()
	{
		try
		{
			MapBlock block = maps_data.getMapBlock();
			toCache(block);
			updateData( block );
		} catch (Throwable e)
		{
			processError("Chyba při spracování dat"+e.toString());
		}
	}
	
	public void updateData(MapBlock block)
	{
		try{
			// Statuses other than 2 and 3 start a new grid with the block in the centre; 2 and 3
			// place it into the current grid.
			if(!(status == 2 || status == 3))
			{
				maps = new MapBlock[size][size];
				maps[size / 2][size / 2] = block;
				
				hor_pos = 0;
				vert_pos = 0;
				
				last_hpos = hor_pos;
				last_vpos = vert_pos;
				
				// Only new searches and zooms are recorded; status 4 came from the history itself
				// and is not added again.
				if(status==1) addToHistory(new Location(loc.description, loc.short_desc, "saved", block.coor_x, block.coor_y, block.scale_level, block.scale, loc.px, loc.py, 0, 0));
				if(status==5) addToHistory(new Location(loc.description, loc.short_desc, "saved", block.coor_x, block.coor_y, block.scale_level, block.scale, 0, 0, 0, 0));
				
				// The server may return a different level than requested; the notice appears
				// except for new searches, and its dialog returns to this view.
				if(scale_level != block.scale_level && status != 1)
				{
					if(scale_level < block.scale_level)
					{
						showString("Pro požadovanou lokaci nejsou dostupné méně podrobné mapy. Zobrazí se mapa v největším možném oddálení.", Commands.ok, this);
					}
					else
					{
						showString("Pro požadovanou lokaci nejsou dostupné podrobnější mapy. Zobrazí se mapa v největším možném přiblížení.", Commands.ok, this);
					}
				}
				else
				{
					display.setCurrent(this);
				}
				
				scale = block.scale;
				setZoom(block.scale_level,false);
				
				repaint();
			} else
			{
				// Loading a saved map, or a cache of one block, starts from an empty grid and
				// records the view in history.
				if(status == 3 || cache_size==1)
				{
					maps = new MapBlock[size][size];
					addToHistory(new Location(loc.description, loc.short_desc, "saved", block.coor_x, block.coor_y, block.scale_level, block.scale, loc.px, loc.py, 0, 0));
				}
				if(imgs_shift_x != 0 || imgs_shift_y != 0)
				{
					// Each cell moves to index minus the shift and cells pushed out are dropped;
					// e.g. shift_x 1 moves column 1 to 0 and 2 to 1, leaving column 2 empty.
					MapBlock[][] maps2 = new MapBlock[size][size];
					for(int i=0;i<size;i++)
					{
						for(int j=0;j<size;j++)
						{
							if(check(i-imgs_shift_x,j-imgs_shift_y))
							{
								maps2[i-imgs_shift_x][j-imgs_shift_y] = maps[i][j];
							}
						}
					}
					maps = maps2;
				}
				// Target cell after the shift; e.g. down.x 2 with shift 1 gives cell 2, and down.x
				// 1 inside the grid with shift 0 also gives 2.
				int img_n_x = down.x + 1 - imgs_shift_x;
				int img_n_y = down.y + 1 - imgs_shift_y;
				if(check(img_n_x,img_n_y))
				{
					maps[img_n_x][img_n_y] = block;
				}
				// Centre coordinates move one block step and the position five units back, so the
				// point on screen stays the same.
				coor_x += (5 * (imgs_shift_x * img_width*bc*scale/res) / 8);
				coor_y -= (5 * (imgs_shift_y * img_height*bc*scale/res) / 8);
				hor_pos -= imgs_shift_x * 5;
				vert_pos -= imgs_shift_y * 5;
				
				repaint();
				display.setCurrent(this);
			}
		} catch(Throwable e)
		{
			processError("Chyba při spracování dat");
		}
	}
	
	/**
	 * A new search returns to the back screen; a history step tries the next entry in the same
	 * direction; other failures restore the previous view.
	 */
	public void processError(String error)
	{
		if(status == 1)
		{
			if(maps_data.canceled())
			{
				display.setCurrent(new Alert("Zrušeno", error, null, AlertType.INFO),backsc);
			} else showString(error,Commands.ok,backsc);
			return;
		}
		else
		{
			if(status==4)
			{
				if(!history_previous)
				{
					setLocation(previous());
				}
				else
				{
					setLocation(next());
				}
				return;
			}
		}
		// Scale and level come back from the block on screen, coordinates and position from before
		// the change.
		scale = current_block.scale;
		scale_level = current_block.scale_level;
		coor_x = last_cx;
		coor_y = last_cy;
		vert_pos = last_vpos;
		hor_pos = last_hpos;
		if(maps_data.canceled())
		{
			display.setCurrent(new Alert("Zrušeno",error,null,AlertType.INFO),this);
		} else showString(error,Commands.ok,this);
	}
	
	/**
	 * Left-pads with zeros to the given width, e.g. 7 with 3 digits gives 007; longer strings are
	 * unchanged.
	 */
	public static String getRealPart(long x,int digits)
	{
		String s = x+"";
		while(s.length() < digits) s = "0" + s;
		return s;
	}
	
	/**
	 * Called twice: from the map to ask for a name, then from the name box to store the view.
	 */
	public void onSaveCommand(Displayable disp)
	{
		if(disp == this)
		{
			try
			{
				name_request.setString(loc.short_desc);
				display.setCurrent(name_request);
			}catch(Exception e)
			{
				name_request.setString("");
			}
		}
		if(disp == name_request)
		{
			//save
			boolean may = true;
			Vector locs = map_handler.getLocs();
			String name = name_request.getString();
			// Scans backwards so delLoc at an index leaves the unvisited, lower indices unchanged;
			// without overwrite the first match stops and asks before overwriting.
			for(int index = locs.size()-1;index >= 0; index--)
			{
				Location l = (Location) locs.elementAt(index);
				if(l.short_desc.equals(name))
				{
					if(overwrite)
					{
						try
						{
							map_handler.delLoc(index);
						}catch(Exception e)
						{
						}
						
					} else
					{
						may = false;
						break;
					}
				}
			}
			
			if(may)
			{
				String resp = "";
				// Every filled grid block is stored under the name; the first failure shows an
				// error and stops.
				for(int i=0;i<size;i++)
				{
					for(int j=0;j<size;j++)
					{
						if(maps[i][j] != null)
						{
							maps[i][j].setName(name);
							try
							{
								map_handler.addMap(maps[i][j]);

							} catch(Exception e)
							{
								showString("Vyskytla se chyba při ukládání ",Commands.ok,this);
								return;
							}

						}
					}
				}
				// The stored location holds the current view, so loadMap can rebuild the grid and
				// position.
				Location lc = loc.getCopy();
				lc.def_scale = scale;
				lc.def_scale_level = scale_level;
				lc.short_desc = name;
				lc.def_x = hor_pos;
				lc.def_y = vert_pos;
				lc.cx = coor_x;
				lc.cy = coor_y;
				
				locs.addElement(lc);
				
				try
				{
					map_handler.setLocs(locs);
				}catch(Exception e)
				{
					showString("Vyskytla se chyba při ukládání ",Commands.ok,this);
					return;
				}
				display.setCurrent(this);
			} else
			{
				display.setCurrent(save_request);
			}
		}
	}
	
	/**
	 * From the map it first offers marking when the marker image exists; from the number box it
	 * validates and orders the push.
	 */
	public void onSendCommand(Displayable disp)
	{
		if(disp == this)
		{
			number_request.setString("");
			if(sign_img != null)
				display.setCurrent(sign_request);
			else 
				display.setCurrent( new Alert("Mapa", "Zadejte číslo příjemce mapy.", null,AlertType.INFO)  ,number_request);
		}
		
		if(disp == number_request)
		{
			
			String to = number_request.getString();
			if(to.length() < 1)
			{
				display.setCurrent(new Alert("Chyba","Zadejte číslo příjemce mapy",null,AlertType.ERROR),number_request);
				return;
			}
			// Nine-digit numbers get the +420 prefix.
			if(to.length() == 9) to = "+420"+to;
			// Integer part of the viewed point's coordinates; the fraction is built below.
			long cx = coor_x + ( (long)hor_pos * x_unit * bc * scale /res);
			long cy = coor_y - ( (long)vert_pos * y_unit * bc * scale /res);
			// res is 960 * 1000, so dividing by 960 gives the offset in thousandths and the
			// remainder its three decimal digits, signed like the offset (y runs against vert_pos);
			// a negative remainder is brought into 0..999 by adding 1000 and taking one from the
			// whole part.
			long real_cx = ((hor_pos * x_unit * bc * scale) / 960) % 1000;
			if(real_cx < 0)
			{
				cx--;
				real_cx = 1000 + real_cx;
			}
			long real_cy = - ((vert_pos * y_unit * bc * scale) / 960) % 1000;
			if(real_cy < 0)
			{
				cy--;
				real_cy = 1000 + real_cy;
			}
			// WapPush reports back through commandAction as update_data, leading to the send
			// question, or error.
			wappush.order(cx+"."+getRealPart(real_cx,3),cy+"."+getRealPart(real_cy,3),scale_level+"",to,sign_x+"",sign_y+"",sign);
			display.setCurrent(wappush);
		}
		
	}
	
	/**
	 * Leaves marking mode, then checks for the messaging API class before sending; without it the
	 * user is told the text and number to send by hand.
	 */
	public void sendWapPush(String number,String sms_code)
	{
		sign = false;
		removeCommand(Commands.sign);
		addCommand(Commands.send);
		try
		{
			String name = "javax.wireless.messaging.MessageConnection";
			try
			{
				Class.forName(name);
			}
			catch (Exception e)
			{
				showString("Váš telefon nepodporuje odesílání SMS z Java aplikací. Odešlete prosím ručně zprávu s textem \"" + sms_code + "\" na číslo " + number + ".",Commands.ok,this);
				return;
			}
			
			SMS.sendSMS(sms_code,number);
			
			showString("Příjemce obdrží obrazovou zprávu v průběhu několika minut.",Commands.ok,this);
		}
		catch (SecurityException se)
		{
			showString("Operace nebyla povolena uživatelem nebo nastavením telefonu.",Commands.ok,this);
		}
		catch (Exception e)
		{
			showString("Chyba v odeslání sms\n"+"Číslo:"+number+"\nText zprávy:"+sms_code,Commands.ok,this);
		}
	}
	
	/**
	 * Every command first clears the question overlay, which rolls back the position, so handlers
	 * needing the newer position restore it themselves.
	 */
	public void commandAction(Command c, Displayable disp)
	{
		if(asked) asked(false);
		if(disp == error)
		{
			display.setCurrent(next_screen);
			return;
		}
		
		if(c == Commands.sign)
		{
			if(disp == this) display.setCurrent( new Alert("Mapa", "Zadejte číslo příjemce mapy.", null,AlertType.INFO),number_request);
		}
		

		
		if(c == Commands.send)
		{
			onSendCommand(disp);
		}
		
		if(c == Commands.back)
		{
			if(disp == this)
			{
				// Back from the map leaves marking mode if active; otherwise the event handler
				// decides where to go.
				if(!sign)
				{
					if(event_handler != null) event_handler.handle(EventHandler.BACK,this);
					return;
				}
				else
				{
					sign = false;
					removeCommand(Commands.sign);
					addCommand(Commands.send);
					
					repaint();
				}
			}
			if(disp == number_request) display.setCurrent(this);
			if(disp == zoom_meter || disp == name_request)
			{
				display.setCurrent(this);
				return;
			}
		}
		
		if(c == Commands.save)
		{
			onSaveCommand(disp);
		}
		// Cancel stops whichever request is running: the push order or the map download.
		if(c == Commands.cancel)
		{
			if(disp == wappush) wappush.exit();
			else maps_data.exit();
			return;
		}
		if(c == Commands.zoom_in)
		{
			// Zoom in stops at max_zoom and zoom out at min_zoom; both keys apply the change through
			// the same path as the zoom meter.
			if(zoom_meter.getValue()+1 > max_zoom) return;
			setZoom(scale_level+1,false);
			commandAction(Commands.ok, zoom_meter);
			return;
		}
		if(c == Commands.zoom_out)
		{
			if(zoom_meter.getValue()-1 < min_zoom) return;
			setZoom(scale_level-1,false);
			commandAction(Commands.ok, zoom_meter);
			return;
		}
		if(c == Commands.zoom_shift)
		{
			zoom_meter.setValue(scale_level);
			display.setCurrent(zoom_meter);
			return;
		}
		if( c == Commands.ok)
		{
			// Status 5 makes updateData rebuild the grid and record history; the display is set to
			// Maps first and updateData switches back when the block is cached.
			if(disp == zoom_meter)
			{
				setZoom(zoom_meter.getValue(),true);
				display.setCurrent(maps_data);
				status = 5;
				MapBlock block = null;
				if((block = getCachedBlock(coor_x,coor_y,scale_level)) != null)
				{
					updateData(block);
				} else maps_data.getMap(coor_x,coor_y,scale_level,operation,lid);
			}
		}
		if(c == Commands.bad_key)
		{
			// Handled by BadKey, returning to the back screen for a new search; after a move the
			// position is rolled back.
			if(status==1) badKey.badKey(backsc,maps_data.possibilities());
			else
			{
				if(moving)
				{
					vert_pos = last_vpos;
					hor_pos = last_hpos;
				}
				badKey.badKey(this,maps_data.possibilities());
			}
			return;
		}
		
		if(c == Commands.update_data)
		{
			if(disp == maps_data) updateData();
			if(disp == wappush)
			{
				send_request.set_text(wappush.getRequestText());
				display.setCurrent(send_request);
			}
			return;
		}
		if(c == Commands.yes)
		{
			if(disp == send_request)
			{
				sendWapPush(wappush.getNumber(), wappush.getSmsCode());
			}
			// Yes to the overlay restores the position saved when asking and fetches the neighbour
			// found in keyPressed.
			if(disp == this)
			{
				hor_pos = hpos_down;
				vert_pos = vpos_down;
				downloadImage(down.x,down.y);
			}
			if(disp == sign_request)
			{
				sign = true;
				sign_x = 0;
				sign_y = 0;
				addCommand(Commands.sign);
				removeCommand(Commands.send);
				display.setCurrent(this);
			}
			if(disp == save_request)
			{
				// overwrite is true only for this nested save, so matching names are deleted
				// instead of asked about.
				overwrite = true;
				commandAction(Commands.save,name_request);
				overwrite = false;
			}
			
			return;
		}
		if(c == Commands.no)
		{
			// No to the overlay keeps the map and rolls back the move.
			if(disp == this)
			{
				display.setCurrent(this);
				vert_pos = last_vpos;
				hor_pos = last_hpos;
				repaint();
			}
			if(disp == send_request)
			{
				sign = false;
				removeCommand(Commands.sign);
				addCommand(Commands.send);
				display.setCurrent(this);
			}
			if(disp == sign_request)
			{
				display.setCurrent( new Alert("Mapa", "Zadejte číslo příjemce mapy.", null,AlertType.INFO),number_request);
			}
			if(disp == save_request) display.setCurrent(name_request);
			return;
		}
		if(c == Commands.error)
		{
			if(disp == maps_data)
				processError(maps_data.getError());
			if(disp == wappush)
				showString(wappush.getError(),Commands.ok,this);
			return;
		}
		
		// Both history commands set status 4 and the direction, so a failing entry is skipped in
		// that direction by processError.
		if(c == Commands.previous)
		{
			status = 4;
			history_previous = true;
			setLocation(previous());
			return;
		}
		
		if(c == Commands.next)
		{
			status = 4;
			history_previous = false;
			setLocation(next());
			return;
		}
		
	}
	
}
