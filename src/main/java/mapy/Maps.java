/*
 * Shows a progress bar and three status lines while a background thread downloads one map block
 * over HTTP. getMap stores the request parameters and starts the thread. run sends them with the
 * key and reads the whole response into memory. It parses an error line, a new key, two length
 * values and the block bytes into a MapBlock. Every outcome is reported through the listener. exit
 * only sets a flag, which run checks at several points. setCommandListener must be called before
 * getMap, because run always calls the stored listener.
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

public class Maps extends Canvas implements Runnable{
	private String error;
	private String operation;
	private String lid;
	private CommandListener cmdls;
	private long coordinate_x;
	private long coordinate_y;
	private int scale_level;
	private Key key;
	private MapBlock result;
	private int img_width;
	private int img_height;
	private boolean exits;
	private String response_possibilities;
	private ProgressBar progress;
	private Font font;
	private String line1;
	private String line2;
	private String line3;
	public Maps(Key key,int img_width, int img_height)
	{
		this.key=key;
		response_possibilities="";
		this.img_width=img_width;
		this.img_height=img_height;
		font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,0);
		// Places the bar from 1/8 to 7/8 of the width, two font heights below the middle of the
		// screen. On a 240-pixel-wide screen it starts at x 30 and is 180 wide.
		progress=new ProgressBar(getWidth()/8,getHeight()/2+2*font.getHeight() ,3*getWidth()/4,getHeight()/6 );
		addCommand(Commands.cancel);
		exits=false;
	}
	public void setCommandListener(CommandListener cmdls){
		this.cmdls=cmdls;
		super.setCommandListener(cmdls);
	}
	
	public MapBlock getMapBlock()
	{
		return result;
	}
	
	public void getMap(long x,long y,int scale_level, String operation, String lid)
	{
		// Clears a cancel left from an earlier download. The fields are shared with the new
		// thread.
		exits=false;
		this.coordinate_x=x;
		this.coordinate_y=y;
		this.lid=lid;
		this.operation=operation;
		this.scale_level=scale_level;
		progress.reset();
		line1="Probíhá";
		line2="inicializace";
		line3="připojení";
		repaint();
		Thread t=new Thread(this);
		t.start();
	}
	
	public void exit(){
		exits=true;
		line1="Probíhá";
		line2="rušení komunikace";
		line3="";
		repaint();
	}
	
	public boolean canceled(){
		return exits;
	}
	
	public void working(){
		if(progress.working())
			repaint();
	}
	
	public String possibilities(){
		return response_possibilities;
	}
	
	public void run(){
		String target_url="";
		HttpConnection con=null;
		InputStream is=null;
		try
		{
			target_url="http://tiles.example/jport2-1.php?job=render&key="+key.getKey();
			target_url+="&x="+coordinate_x+"&y="+coordinate_y;
			target_url+="&ox="+img_width+"&oy="+img_height;
			target_url+="&scale="+scale_level;
			target_url+="&operation="+operation+"&lid="+lid;
			if(exits) throw new IOException();
			
			line1="Stahuji mapu,";
			line2="prosím, čekejte...";
			line3="";	
			repaint();
			con=(HttpConnection)Connector.open(target_url);
			if(con==null) throw new IOException("HTTP error: cannot establish connection");
			// A length of -1 means the length is unknown and becomes 0; a known length of 500
			// gives 501.
			progress.setLength((int)con.getLength()+1);
			progress.start();
			repaint();
			int rc=con.getResponseCode();
			if(rc!=HttpConnection.HTTP_OK)
				throw new IOException("HTTP response code: "+rc);
			ByteArrayOutputStream baos	= new ByteArrayOutputStream();
			is = con.openInputStream();
			int ch;
			int nl=0;
			// after cancelling, keep reading only until the header lines are complete
			while(true){
				ch=is.read();
				if(ch==-1) break;
				// Checked after the read but before the write. While cancelled, bytes are still
				// kept until at least three newlines have been read.
				if(exits && nl>2) break;
				baos.write(ch);
				if(ch=='\n') nl++;
				// Advances the progress bar once per byte and repaints only when its working call
				// returns true.
				working();
			}
			
			byte[] dat = baos.toByteArray();
			if(is!=null) is.close();
			is=null;
			if(con!=null) con.close();
			con=null;
			is= new ByteArrayInputStream(dat);
			dat=null;
			
			if(is == null) {
				throw new IOException("HTTP error: cannot open InputStream");
			}
			String err=Data.getLine(is);	
			// A BadKeyException thrown anywhere in this try reaches the dedicated handler below.
			// The failed server lines are kept there for possibilities.
			Mapy.parseError(err);
			err=null;
			// The second line replaces the stored key before the cancel check, so a cancelled
			// download still updates the key.
			key.setKey(Data.getLine(is));
			if(exits) throw new Exception();
			
			// The first length value overwrites the scale_level that was requested. The second
			// value becomes scale, and both go into the MapBlock.
			this.scale_level=Data.getLengthOfBlock(is);
			int scale=Data.getLengthOfBlock(is);
			
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			int read;
			if(exits) throw new Exception();
			while ((read = is.read()) != -1) {
				bos.write(read);
			}
			if(is!=null) is.close();
			is=null;
			result=new MapBlock(bos.toByteArray(),coordinate_x,coordinate_y,scale_level,scale);			
			if(exits) throw new Exception();
			
			// On success, getMapBlock returns the new block.
			cmdls.commandAction(Commands.update_data,this);
		}catch(BadKeyException e){
			response_possibilities=e.getResponse();
			cmdls.commandAction(Commands.bad_key,this);
		}catch(SecurityException se){
			// Connector.open throws SecurityException when the platform does not permit the
			// connection.
			error="Operace nebyla povolena.";
			cmdls.commandAction(Commands.error,this);
		}
		catch(OutOfMemoryError e){
			cmdls.commandAction(Commands.full_memory,this);
		}
		catch(Throwable e){
			// This handler also catches the plain exceptions thrown on cancel, so the flag chooses
			// the message.
			if(exits)
				error="Operace zrušena uživatelem.";
			else
				error="Nastala chyba při komunikaci se serverem.";
			cmdls.commandAction(Commands.error,this);
		}
		// Closes anything still open when an exception skipped the closing on the normal path.
		try{
			if(is!=null) is.close();
		}catch(Exception e){}
		try{
			if(con!=null) con.close();
		}catch(Exception e){}
		progress.reset();
		repaint();
	}
	
	public String getError(){
		return error;
	}
	
	protected void paint(Graphics g){
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,getWidth(),getHeight());
		
		g.setColor(0);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		
		progress.paint(g);
		// Text positions use the font field's height, while drawing uses the medium bold font.
		g.drawString(line1,getWidth()/2,getHeight()/2-1*font.getHeight()/2,Graphics.HCENTER | Graphics.BASELINE);
		g.drawString(line2,getWidth()/2,getHeight()/2+1*font.getHeight()/2,Graphics.HCENTER | Graphics.BASELINE);
		g.drawString(line3,getWidth()/2,getHeight()/2+3*font.getHeight()/2,Graphics.HCENTER | Graphics.BASELINE);
		
	}
}
