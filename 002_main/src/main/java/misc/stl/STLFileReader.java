package misc.stl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Reads the facets of an STL file, ASCII or binary. The object names and facet counts are known
 * after construction; getNextFacet then hands out the facets one by one, object after object.
 * A binary file has one object, named by its header text.
 */
public class STLFileReader
{
	private final boolean _binary;
	private final String[] _names;
	private final int[] _facets;

	private BufferedReader _ascii_in;
	private DataInputStream _bin_in;

	/** object of the next facet, and facets of it already delivered */
	private int _current_obj = 0;
	private int _read_in_current = 0;

	public STLFileReader(File f) throws IOException
	{
		_binary = is_binary(f);
		if (_binary)
		{
			_bin_in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
			byte[] header = new byte[84];
			_bin_in.readFully(header);
			_names = new String[] { new String(header, 0, 80, "US-ASCII").replace('\0', ' ').trim() };
			_facets = new int[] { ByteBuffer.wrap(header, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() };
		}
		else
		{
			// first pass: names and facet counts of the solids
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<Integer> facets = new ArrayList<Integer>();
			try (BufferedReader in = new BufferedReader(new FileReader(f)))
			{
				String line;
				while ((line = in.readLine()) != null)
				{
					String[] t = line.trim().split("\\s+", 2);
					if (t[0].equalsIgnoreCase("solid"))
					{
						names.add(t.length > 1 ? t[1].trim() : "");
						facets.add(0);
					}
					else if (t[0].equalsIgnoreCase("facet"))
					{
						if (facets.isEmpty())
							throw new IOException("STL: facet outside of a solid in " + f);
						facets.set(facets.size() - 1, facets.get(facets.size() - 1) + 1);
					}
				}
			}
			_names = names.toArray(new String[names.size()]);
			_facets = new int[facets.size()];
			for (int i = 0; i < _facets.length; i++)
				_facets[i] = facets.get(i);
			_ascii_in = new BufferedReader(new FileReader(f));
		}
		skip_empty_objects();
	}

	/**
	 * Binary when the size matches the facet count in bytes 80-83; else ASCII.
	 */
	private static boolean is_binary(File f) throws IOException
	{
		long len = f.length();
		if (len < 84)
			return false;
		byte[] header = new byte[84];
		try (InputStream in = new FileInputStream(f))
		{
			new DataInputStream(in).readFully(header);
		}
		long count = ByteBuffer.wrap(header, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
		return len == 84 + 50 * count;
	}

	public int getNumOfObjects()
	{
		return _names.length;
	}

	public int[] getNumOfFacets()
	{
		return _facets;
	}

	public String[] getObjectNames()
	{
		return _names;
	}

	/**
	 * The object the next facet belongs to.
	 */
	public int getCurrentObjIndex()
	{
		return _current_obj;
	}

	/**
	 * Reads the next facet into normal[3] and vertices[3][3].
	 * @return false when all facets were read; the file is closed then
	 */
	public boolean getNextFacet(double[] normal, double[][] vertices) throws IOException
	{
		if (_current_obj >= _facets.length)
		{
			close();
			return false;
		}
		try
		{
			if (_binary)
				read_bin_facet(normal, vertices);
			else
				read_ascii_facet(normal, vertices);
		}
		catch (IOException | RuntimeException e)
		{
			try
			{
				close();
			}
			catch (IOException ce)
			{
				e.addSuppressed(ce);
			}
			throw e;
		}
		_read_in_current++;
		skip_empty_objects();
		return true;
	}

	private void skip_empty_objects()
	{
		while (_current_obj < _facets.length && _read_in_current >= _facets[_current_obj])
		{
			_current_obj++;
			_read_in_current = 0;
		}
	}

	private void read_bin_facet(double[] normal, double[][] vertices) throws IOException
	{
		byte[] b = new byte[50];
		_bin_in.readFully(b);
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 3; i++)
			normal[i] = bb.getFloat();
		for (int v = 0; v < 3; v++)
			for (int i = 0; i < 3; i++)
				vertices[v][i] = bb.getFloat();
	}

	/**
	 * Skips to the next "facet normal" line and reads the three "vertex" lines after it.
	 */
	private void read_ascii_facet(double[] normal, double[][] vertices) throws IOException
	{
		String[] t = next_line_starting("facet");
		if (t.length < 5)
			throw new IOException("STL: bad facet line");
		for (int i = 0; i < 3; i++)
			normal[i] = Double.parseDouble(t[2 + i]);
		for (int v = 0; v < 3; v++)
		{
			t = next_line_starting("vertex");
			if (t.length < 4)
				throw new IOException("STL: bad vertex line");
			for (int i = 0; i < 3; i++)
				vertices[v][i] = Double.parseDouble(t[1 + i]);
		}
	}

	private String[] next_line_starting(String key) throws IOException
	{
		String line;
		while ((line = _ascii_in.readLine()) != null)
		{
			String[] t = line.trim().split("\\s+");
			if (t[0].equalsIgnoreCase(key))
				return t;
		}
		throw new IOException("STL: unexpected end of file, missing " + key);
	}

	private void close() throws IOException
	{
		if (_ascii_in != null)
			_ascii_in.close();
		if (_bin_in != null)
			_bin_in.close();
	}
}
