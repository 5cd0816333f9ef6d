package misc.linkedsurface;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named, coloured set of surface primitives (vertices, triangles or edges). Id and colour are
 * kept as the attributes "id" and "color" ("#rrggbb"); further attributes read from a file are
 * kept as they are and written back.
 */
public class Label<E>
{
	public static final String ATTRIB_ID = "id";
	public static final String ATTRIB_COLOR = "color";

	/** Colour of a label without a readable colour attribute */
	public static final Color DEFAULT_COLOR = Color.RED;

	private final LinkedHashMap<String, String> _attributes = new LinkedHashMap<String, String>();
	/** Primitives compare by identity, so the set holds each primitive once */
	private final LinkedHashSet<E> _elements = new LinkedHashSet<E>();
	private Color _color = DEFAULT_COLOR;

	public Label()
	{
	}

	public Label(String id, Color color)
	{
		set_id(id);
		set_color(color);
	}

	/**
	 * @param color "#rrggbb"
	 */
	public Label(String id, String color)
	{
		set_id(id);
		set_attribute(ATTRIB_COLOR, color);
	}

	public String get_id()
	{
		return _attributes.get(ATTRIB_ID);
	}

	public void set_id(String id)
	{
		_attributes.put(ATTRIB_ID, id);
	}

	public Color get_color()
	{
		return _color;
	}

	public void set_color(Color color)
	{
		_color = color;
		_attributes.put(ATTRIB_COLOR, String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()));
	}

	// Attributes

	/**
	 * Replaces all attributes by the given ones (as read from a label tag). Id and colour come
	 * first, so the attributes are written back in a fixed order.
	 */
	public void set_all_attributes(HashMap<String, String> attributes)
	{
		_attributes.clear();
		_color = DEFAULT_COLOR;
		for (String key : new String[] { ATTRIB_ID, ATTRIB_COLOR })
			if (attributes.containsKey(key))
				set_attribute(key, attributes.get(key));
		for (String key : attributes.keySet())
			if (!_attributes.containsKey(key))
				set_attribute(key, attributes.get(key));
	}

	public void set_attribute(String name, String value)
	{
		_attributes.put(name, value);
		if (ATTRIB_COLOR.equals(name))
		{
			try
			{
				_color = Color.decode(value);
			}
			catch (NumberFormatException e)
			{
				System.err.println("Label " + get_id() + ": unreadable color " + value);
				_color = DEFAULT_COLOR;
			}
		}
	}

	public Set<String> get_attribute_names()
	{
		return _attributes.keySet();
	}

	public String get_attribute(String name)
	{
		return _attributes.get(name);
	}

	// Elements

	public void add_element(E e)
	{
		_elements.add(e);
	}

	public void del_element(E e)
	{
		_elements.remove(e);
	}

	public boolean contains(E e)
	{
		return _elements.contains(e);
	}

	public void clear()
	{
		_elements.clear();
	}

	public int size()
	{
		return _elements.size();
	}

	public Iterator<E> get_elements_iterator()
	{
		return _elements.iterator();
	}

	/**
	 * The live element set, in the order the elements were added.
	 */
	public LinkedHashSet<E> get_elements()
	{
		return _elements;
	}
}
