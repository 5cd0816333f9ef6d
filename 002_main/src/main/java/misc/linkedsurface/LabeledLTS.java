package misc.linkedsurface;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedTriaSurface with named labels (sets of vertices, triangles and edges), keyed by label id.
 */
public class LabeledLTS extends LinkedTriaSurface
{
	public final Map<String, Label<LinkedVert>> _vert_labels = new LinkedHashMap<String, Label<LinkedVert>>();
	public final Map<String, Label<LinkedTria>> _tria_labels = new LinkedHashMap<String, Label<LinkedTria>>();
	public final Map<String, Label<LinkedEdge>> _edge_labels = new LinkedHashMap<String, Label<LinkedEdge>>();

	/**
	 * Clears the surface and drops all labels.
	 */
	@Override
	public void clear()
	{
		super.clear();
		_vert_labels.clear();
		_tria_labels.clear();
		_edge_labels.clear();
	}
}
