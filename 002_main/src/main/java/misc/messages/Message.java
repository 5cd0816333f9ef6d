package misc.messages;

import java.util.ArrayList;

/**
 * A typed message that a YObservable sends to its YObservers. Message types are ints handed out
 * by register_message, so every class can declare its own message constants.
 */
public class Message
{
	private static final ArrayList<String> _names = new ArrayList<String>();

	public int _type;
	public Object _obj;

	public Message(int type, Object obj)
	{
		_type = type;
		_obj = obj;
	}

	public Message(int type)
	{
		this(type, null);
	}

	/**
	 * Returns a new, unique message type; name is kept for debugging only.
	 */
	public static synchronized int register_message(String name)
	{
		_names.add(name);
		return _names.size() - 1;
	}

	public static synchronized String get_name(int type)
	{
		return (type >= 0 && type < _names.size()) ? _names.get(type) : "unknown";
	}

	@Override
	public String toString()
	{
		return "Message(" + get_name(_type) + ", " + _obj + ")";
	}
}
