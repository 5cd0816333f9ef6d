package misc.linkedsurface;

/**
 * User data holding a single int index, kept by the IndexDataHandler and the editor canvases.
 */
public class IndexData extends UserData
{
	public final static int _DATA_ID = register_class(IndexData.class);
	public int _i;

	public IndexData(int i)
	{
		_i = i;
	}
}
