/*
 * Plain public holder of a _y, _z position with a _start and _end span.
 */
package misc.grid.utils;

public class Line {
	public int _y;
	public int _z;
	public int _start;
	public int _end;
	
	public Line(int y, int z, int start, int end) {
		_y = y;
		_z = z;
		_start = start;
		_end = end;
	}

}
