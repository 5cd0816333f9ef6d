package main.seggen.dm.surface;

import misc.linkedsurface.UserData;

/**
 * Index of a vertex or triangle in the file written by DMSurfaceWriter.
 */
public class DMSWIndexData extends UserData {
	public final static int _DATA_ID = register_class(DMSWIndexData.class);
	public int _i;

	public DMSWIndexData(int i) {
		_i = i;
	}
}
