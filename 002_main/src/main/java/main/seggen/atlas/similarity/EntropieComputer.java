package main.seggen.atlas.similarity;

import java.util.Hashtable;
import java.util.Map;

/**
 * Counts values (or value pairs, packed by hash) and computes the Shannon entropy of their
 * distribution.
 */
public final class EntropieComputer
{
	private final Hashtable<Integer, Integer> _data = new Hashtable<Integer, Integer>();

	/**
	 * Packs an atlas value and an image value (both below 65536) into one key.
	 */
	public static int hash(int atlas_value, int image_value)
	{
		return (atlas_value << 16) | image_value;
	}

	/**
	 * Unpacks a key made by hash: out[0] = atlas value, out[1] = image value.
	 */
	public static void invert_hash(int hash, int[] out)
	{
		out[0] = hash >>> 16;
		out[1] = hash & 0xffff;
	}

	/**
	 * Counts one occurrence of key.
	 */
	public void add(int key)
	{
		Integer count = _data.get(key);
		_data.put(key, count == null ? 1 : count + 1);
	}

	/**
	 * Key to count.
	 */
	public Hashtable<Integer, Integer> get_data()
	{
		return _data;
	}

	/**
	 * The entropy -sum(p log p) of the counted distribution (natural log); 0 when empty.
	 */
	public float compute()
	{
		long total = 0;
		for (Integer count : _data.values())
			total += count;
		double h = 0;
		for (Map.Entry<Integer, Integer> e : _data.entrySet())
		{
			double p = e.getValue() / (double) total;
			h -= p * Math.log(p);
		}
		return (float) h;
	}
}
