package loader;

import main.ImageStack;

/**
 * Abstract class for a collection of loading information, loader, and dialog that
 * can be used for a particular type of volume.  Each VDT
 * is registered in the VDT registry.
 *
 * @see TypeRegistry
 * @see TypeRegistry#register_type(VolumeDataType)
 */

public abstract class VolumeDataType
{
	protected String _name;
	protected String _descr;

	/**
	 * Constructs a new <code>VolumeDataType</code> object for a given name and description.
	 *
	 * @param name the data type name
	 * @param descr the data type description
	 */
	public VolumeDataType(String name, String descr)
	{
		_name = name;
		_descr = descr;
	}

	/**
	 * Used as the registry key, and a second type with the same name is rejected.
	 */
	public String get_name()
	{
		return _name;
	}

	public String get_descr()
	{
		return _descr;
	}

	/**
	 * Creates a loader for the given info and image stack.
	 */
	public abstract VolumeDataLoader get_loader(ImageStack is, VolumeLoadInfo qi);

	public abstract OpenDialog get_dialog(String base_dir, ImageStack is);

	/**
	 * TypeRegistry.get_qli_instance calls clone() on this result and then quick_init on the clone.
	 */
	public abstract VolumeLoadInfo get_info();
}  // end class VolumeDataType
