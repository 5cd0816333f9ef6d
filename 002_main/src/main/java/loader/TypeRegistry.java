package loader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.prefs.Preferences;

/**
 * Internal class used for registering all compatible VolumeDataTypes.  Types can
 * be registered using the <code>register_type()</code> method, and retrieved
 * using the <code>get_type()</code> method.
 *
 * @see VolumeDataType
 */

public final class TypeRegistry
{
	/**
	 * Keyed by get_name(). A plain HashMap, filled once by the static block.
	 */
	private static final HashMap<String, VolumeDataType> _type_map;

	static
	{
		// create VolumeDataType table.
		_type_map = new HashMap<String, VolumeDataType>();
		// fill VolumeDataType table with all supported loader types here:
		register_type(new DICOMType());
		// Order matters only for duplicate names: the first registration wins.
		register_type(new ImagesType());
		register_type(new REKType());
	}

	/**
	 * Registers the specified type under its name.
	 * @param type the VolumeDataType to register.
	 * @return <code>false</code> if a type with the same name is already registered,
	 * <code>true</code> otherwise.
	 */
	public static boolean register_type(VolumeDataType type)
	{
		// A duplicate name leaves the existing entry in place.
		if(_type_map.containsKey(type.get_name()))
		{
			return false;
		}
		else
		{
			_type_map.put(type.get_name(), type);
			return true;
		}
	}

	/**
	 * Gets the VolumeDataType corresponding to the stored type string.
	 * @param type_name stored type string
	 * @return VolumeDataType associated with <code>type_name</code>
	 */
	public static VolumeDataType get_type(String type_name)
	{
		// Returns null for an unknown name.
		return _type_map.get(type_name);
	}

	/**
	 * Gets the number of entries in the table
	 * @return number of entries
	 */
	public static int get_number_of_entries()
	{
		return _type_map.size();
	}

	/**
	 * Gets iterator over type names.
	 * @return iterator over type names
	 */
	public static Iterator<String> get_key_iterator()
	{
		// HashMap order is unspecified, so callers must not rely on the iteration order.
		return _type_map.keySet().iterator();
	}

	private TypeRegistry()
	{}

	/**
	 * Return an instance of a quick load info object created from the loaded preferences.
	 *
	 * @param prefs object from which to load the data
	 * @return an instance of a quick load info object
	 */
	public static LoadInfo get_qli_instance(Preferences prefs)
	{
		LoadInfo qli = null;
		// A missing preference yields "", which matches no type, so null is returned.
		String type_str = prefs.get(VolumeLoadInfo.PREF_TYPE, "");
		if(type_str != null)
		{
			// "Project" is checked before the registry, so a registered type with that name is
			// never reached from here.
			if(type_str.equals("Project"))
			{
				qli = new ProjectLoadInfo();
				qli.quick_init(prefs);
			}
			else
			{
				VolumeDataType type = get_type(type_str);
				if(type != null)
				{
					// quick_init runs on the result of clone(), not on the object returned by
					// get_info().
					qli = type.get_info().clone();
					qli.quick_init(prefs);
				}
			}
		}

		return qli;
	}
}
