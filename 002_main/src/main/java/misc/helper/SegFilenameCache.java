package misc.helper;

import java.util.HashMap;

import main.Segment;

/**
 * Keeps a file name for each Segment, since the Segment class itself
 * does not store one.
 */
public class SegFilenameCache {

	/**
	 * Static and shared by every caller; entries stay until clear() is called.
	 */
	private final static HashMap<Segment, String> _seg_filenames = new HashMap<Segment, String>();
	
	public static void put(Segment seg, String file_name){
		_seg_filenames.put(seg, file_name);
	}
	
	public static String get(Segment seg){
		// Returns null for a segment never put.
		return _seg_filenames.get(seg);
	}

	public static void clear(){
		_seg_filenames.clear();
	}
}
