/*
 * User data that carries one integer index and is registered once under its own id.
 */
package main.seggen.dm;

import misc.linkedsurface.UserData;

public class MyIndexData extends UserData {
	public final static int _DATA_ID = register_class(MyIndexData.class);
	public int _i;
	
	public MyIndexData(int i) {
		_i = i;
	}
}
