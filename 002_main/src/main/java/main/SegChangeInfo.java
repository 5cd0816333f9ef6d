/*
 * Bundles an integer change-type code with an arbitrary payload object. The static codes fall in
 * bands: 0 for some change, 10 for bounded, 100 to 112 for translation and mirroring, and 200 for
 * basic shape.
 */
package main;

public class SegChangeInfo {
    public static int SOME_CHANGE = 0;

    public static int BOUNDED_CHANGE = 10;

    public static int TRANSLATION = 100;
    public static int MIRROR_X = 110;
    public static int MIRROR_Y = 111;
    public static int MIRROR_Z = 112;

    public static int BASIC_SHAPE = 200;

    // some id describing the type of segment change
    public int _change_type;

    public Object _data;

    public SegChangeInfo(int change_type, Object data) {
	_change_type = change_type;
	_data = data;
    }
}
