/*
 * Extends Line with a public _hint, whose named values are the ADDED_FROM_* constants, and a
 * _fully_covered flag, both set by the constructor.
 */
package misc.grid.utils;

public class ScanLine extends Line {
	public static final int ADDED_FROM_Y_INC = 1;
	public static final int ADDED_FROM_Y_DEC = 2;
	public static final int ADDED_FROM_Z_INC = 3;
	public static final int ADDED_FROM_Z_DEC = 4;
	public static final int ADDED_FROM_SOMEWHERE = 0;

	public int _hint;
	public boolean _fully_covered;

	public ScanLine(int y, int z, int start, int end, int hint, boolean fully_covered) {
		super(y, z, start, end);
		_hint = hint;
		_fully_covered = fully_covered;
	}
}
