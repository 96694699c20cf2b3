/*
 * Keeps saved locations and downloaded map blocks in one record store named MAPS, which the
 * constructor opens and creates if needed. Record 1 holds every location written back to back as
 * one blob, and each map block is its own later record, found by adding 2 to its index. The
 * locations Vector is the working copy: getData fills it from record 1, and setLocs, addLoc and
 * delLoc change it and then rewrite record 1.
 */
package mapy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class MapHandler{
	private RecordStore record_store;
	private Vector locations;
	
	public MapHandler() throws Exception{
		record_store=RecordStore.openRecordStore("MAPS",true);
		locations=new Vector();
	}
	
	public void getData() throws Exception{
		locations=loadLocs();
	}
	
	public void close(){
		try{
			record_store.closeRecordStore();
		}catch(Exception e){}
		record_store=null;
	}
	
	/**
	 * Writes the locations' bytes in order, stopping at the first one whose getBytes fails, so
	 * only the locations before it are stored. Record 1 is added when the store is empty and
	 * overwritten otherwise.
	 */
	public void setLocs(Vector locs) throws Exception{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		Enumeration enu=locs.elements();
		while(enu.hasMoreElements()){
			Location l=(Location)enu.nextElement();
			try{
				baos.write(l.getBytes());
			}catch(Exception e){
				break;
			}
		}
		byte[] bytes=baos.toByteArray();
		if(record_store.getNumRecords()==0)
			record_store.addRecord(bytes,0,bytes.length);
		else
			record_store.setRecord(1,bytes,0,bytes.length);
		locations=locs;
	}
	
	public Vector loadLocs() throws Exception{
		Vector locs=new Vector();
		if(record_store.getNumRecords()==0) return locs;
		byte[] bytes=record_store.getRecord(1);
		if(bytes==null) return locs;
		ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
		// Keeps building Location objects from the same stream until available reports no bytes
		// left.
		while(bais.available()>0)
			locs.addElement(new Location(bais));
		return locs;
	}
	
	public Vector getLocs(){
		return locations;
	}
	
	public void addLoc(Location loc) throws Exception{
		Vector locs=getLocs();
		locs.addElement(loc);
		setLocs(locs);
	}
	
	public void delLoc(int index) throws Exception{
		// The name is read before removal because afterwards the index points at another location.
		// It is used to delete every map block with the same name.
		String name=((Location)locations.elementAt(index)).short_desc;
		locations.removeElementAt(index);
		setLocs(locations);
		MapBlock block;
		for(int in=0;in<mapCount();in++){
			try{
			block=mapAt(in);
			if(block.name.equals(name))
				record_store.deleteRecord(block.id+2);
			}catch(Exception e){}
		}
	}
	
	// record 1 holds the locations, map blocks start at record 2
	public MapBlock mapAt(int index) throws Exception{
		MapBlock b= new MapBlock(record_store.getRecord(index+2));
		b.id=index;
		return b;
	}
	
	public int mapCount(){
		// Counts ids rather than live records, so deleted blocks still count. For example, with
		// records 1 to 4 the next id is 5 and the count is 3.
		try{return record_store.getNextRecordID()-2;}
		catch(Exception e){return 0;}
	}
	public void addMap(MapBlock map) throws Exception{
		byte[] bytes=map.getBytes();
		if(record_store.getNumRecords()==0)	{
			// A one-byte placeholder takes id 1 so that map blocks start at id 2. A later setLocs
			// overwrites it.
			byte[] by={0};
			record_store.addRecord(by,0,by.length);
		}
		record_store.addRecord(bytes,0,bytes.length);
	}
}
