package misc.linkedsurface;

/**
 * Base of the data objects attached to vertices, edges and triangles of a LinkedTriaSurface.
 * Each subclass registers once and gets its own slot id in the primitives' user data arrays.
 */
public abstract class UserData
{
	private static int _next_id = 0;

	/**
	 * Hands out consecutive ids starting at 0; called once per subclass when it is loaded.
	 */
	protected static synchronized int register_class(Class<?> c)
	{
		return _next_id++;
	}
}
