/*
 * Reads a surface from an XML-like text format into a LinkedTriaSurface. The root <model> may
 * carry a class attribute, which replaces _class_name. A <geometry> element holds a <vertices>
 * list of semicolon-separated (x, y, z) tuples and an <itriangles> list of semicolon-separated (i,
 * j, k) triples. Triangle indices are positions in _ltvs, the vertices in file order, so vertices
 * must come before triangles. A public load sets _reader; the protected load then walks the tags
 * through parse_tag until a tag named model is read again, with the empty load_start and load_end
 * hooks around it.
 */
package misc.linkedsurface.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.vecmath.Point3d;

import main.YaDiV;
import main.seggen.dm.surface.loader.XMLHelper;

import misc.StopWatch;
import misc.linkedsurface.LinkedTriaSurface;

import threads.ProgressReporter;

public class LTSLoader
{
	public static final String CLASS_NAME="LTS";

	public static final String TAG_ID_MODEL			="model";
	public static final String ATTRIB_ID_MODEL_CLASS="class";
	public static final String TAG_ID_GEOMETRY		="geometry";
	public static final String TAG_ID_VERTICES		="vertices";
	public static final String TAG_ID_TRIANGLES		="itriangles";

	protected boolean _verbose;
	protected ProgressReporter _monitor;
	/**
	 * Holds the vertices in file order; it exists only during a load and is nulled on success.
	 */
	protected ArrayList<LinkedTriaSurface.LinkedVert> _ltvs;
	protected ArrayList<LinkedTriaSurface.LinkedTria> _ltfs;

	/**
	 * Created by each public load; the protected load reads through it and needs it set.
	 */
	protected LTSReader _reader=null;

	protected String _class_name =CLASS_NAME;

	public LTSLoader() { this(null,false); }
	public LTSLoader(ProgressReporter pr,boolean verbose)
	{
		_monitor=pr; 
		_verbose =verbose;
	}

	// Setting

	public void set_monitor(ProgressReporter pr) { _monitor=pr; }
	public void set_verbose(boolean verbose) { _verbose=verbose; }

	// Loading

	public boolean load(LinkedTriaSurface lts,InputStream is)
	{
		_reader=new LTSReader(is);
		return load(lts);
	}

	public boolean load(LinkedTriaSurface lts,BufferedReader br)
	{
		_reader=new LTSReader(br);
		return load(lts);
	}

	protected void load_start(LinkedTriaSurface lts) {}
	protected void load_end(LinkedTriaSurface lts) {}

	/**
	 * Returns false on an I/O error or a wrong root tag; load_end runs only on success.
	 */
	protected boolean load(LinkedTriaSurface lts)
	{
		load_start(lts);

		StopWatch sw=new StopWatch(true);

		_ltvs=new ArrayList<LinkedTriaSurface.LinkedVert>();
		_ltfs=new ArrayList<LinkedTriaSurface.LinkedTria>();

		try
		{
			_reader.skipWhiteSpace();
			String tag=_reader.readTag();
			// The root check lowercases the element name, so <MODEL> is accepted here.
			if(tag==null || !TAG_ID_MODEL.equals(XMLHelper.getElementName(tag).toLowerCase()))
			{
				YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "LTS-Files must always start with <model ...>");
				return false;
			}
			this.parse_tag(lts,XMLHelper.getElementName(tag), XMLHelper.getAttributes(tag));
			do
			{
				_reader.skipWhiteSpace();
				tag=_reader.readTag();
				// Closing tags and self-closed tags other than model are not parsed. A continue in
				// a do-while still evaluates the loop condition, so a closing tag named model ends
				// the loop.
				if(XMLHelper.isClosingTag(tag) || (XMLHelper.isClosed(tag) && !TAG_ID_MODEL.equals(XMLHelper.getElementName(tag))))
					continue;
				this.parse_tag(lts,XMLHelper.getElementName(tag),XMLHelper.getAttributes(tag));
			}
			while(!TAG_ID_MODEL .equals(XMLHelper.getElementName(tag)));

		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}

		// The per-load lists are released so the loader keeps no surface elements after success.
		_ltvs.clear();
		_ltvs=null;
		_ltfs.clear();
		_ltfs=null;

		YaDiV.report(YaDiV.ReportType.REPORT_TIME, "total = "+sw);

		load_end(lts);

		return true;
	}

	/**
	 * Dispatches one opened tag: model only stores its class attribute when present, geometry
	 * descends into parseGeometry, and anything else is skipped to its closing tag.
	 */
	protected void parse_tag(LinkedTriaSurface lts,String tag,HashMap<String,String> attribs) throws IOException
	{
		if(_verbose)
		{
			System.out.println(tag);
			for(String key:attribs.keySet())
				System.out.println(key +": "+attribs.get(key));
		}
		if(tag.equals(TAG_ID_MODEL))
		{
			if(attribs.get(ATTRIB_ID_MODEL_CLASS)!=null)
				_class_name=attribs.get(ATTRIB_ID_MODEL_CLASS);
		}
		else if(tag.equals(TAG_ID_GEOMETRY))
		{
			parseGeometry(lts);
		}
		else
		{
			if(!XMLHelper.isClosed(tag))
			{
				if(_verbose)
					System.out.println("skipping unknown tag: "+tag);
				// skipUntilClosingTag leaves the cursor on the closing tag, and the following
				// readTag consumes it.
				_reader.skipUntilClosingTag(tag);
				_reader.readTag();
			}
		}
	}

	/**
	 * Reads child tags until one named geometry appears, normally the closing tag. The first tag
	 * is read before the loop, so a geometry tag right away ends it without reading any list.
	 */
	private void parseGeometry(LinkedTriaSurface lts) throws IOException
	{
		if(_verbose)
			System.out.println("now handles geometry");
		_reader.skipWhiteSpace();
		String tag=_reader.readTag();
		do
		{
			if(TAG_ID_VERTICES.equals(XMLHelper.getElementName(tag)))
			{
				StopWatch sw=new StopWatch(true);
				if(_verbose)
					System.out.println("now handles vertices");
				readVertices(lts);
				if(_verbose)
					System.out.println("execution time "+sw);
				// Consumes the tag that ends the vertex list.
				_reader.readTag();
			}
			else if(TAG_ID_TRIANGLES.equals(XMLHelper.getElementName(tag)))
			{
				StopWatch sw=new StopWatch(true);
				if(_verbose)
					System.out.println("now handles itriangles");
				readTrias(lts);
				if(_verbose)
					System.out.println("execution time "+sw);
				_reader.readTag();
			}
			else if(TAG_ID_GEOMETRY.equals(XMLHelper.getElementName(tag)))
			{
				return;
			}
			else
			{
				if(!XMLHelper.isClosed(tag))
				{
					if(_verbose)
						System.out.println("skipping unknown tag: "+XMLHelper.getElementName(tag));
					_reader.skipUntilClosingTag(XMLHelper.getElementName(tag));
					_reader.readTag();
				}
			}
			_reader.skipWhiteSpace();
			tag=_reader.readTag();
		}
		while(!TAG_ID_GEOMETRY .equals(XMLHelper.getElementName(tag).toLowerCase()));
	}

	/**
	 * Parses (x, y, z) tuples separated by ';', adding each to the surface and to _ltvs; any other
	 * character after a tuple ends the list. For example, "(0,0,0);(1,0,0)" gives two vertices. A
	 * bad tuple throws IOException, which makes load return false.
	 */
	private void readVertices(LinkedTriaSurface lts) throws IOException
	{
		int count=0;
		_reader.skipWhiteSpace();
		if("<".equals(_reader.lookAhead(1)))
			return;
        while(true)
		{
			_reader.skipWhiteSpace();
			Point3d p=readPoint(_reader);
			if(p==null)
				throw new IOException("malformed vertex list");
			LinkedTriaSurface.LinkedVert lv=lts.add_vert(p);
			_ltvs.add(lv);
			count++;

			_reader.skipWhiteSpace();
			String check=_reader.lookAhead(1);
			if(!";".equals(check))
			{
				_reader.skipWhiteSpace();
				if(_verbose)
					System.out.println (count+" vertices read.");
				return;
			}
			else
				_reader.readNextCharacter();
        }
	}

	/**
	 * The separators between coordinates are consumed without being checked; only the parentheses
	 * are verified, and a missing one yields null.
	 */
	private Point3d readPoint(LTSReader lts_reader) throws IOException
	{
		Point3d p=new Point3d();
		lts_reader.skipWhiteSpace();

		if(lts_reader.readNextCharacter()!='(')
			return null;

		lts_reader.skipWhiteSpace();
		p.x=lts_reader.readDouble();
		lts_reader.skipWhiteSpace();
		lts_reader.readNextCharacter(); // skip ","
		lts_reader.skipWhiteSpace();
		p.y=lts_reader.readDouble();
		lts_reader.skipWhiteSpace();
		lts_reader.readNextCharacter(); // skip ","
		lts_reader.skipWhiteSpace();
		p.z=lts_reader.readDouble();
		lts_reader.skipWhiteSpace();

		if(lts_reader.readNextCharacter()!=')')
			return null;

		lts_reader.skipWhiteSpace();

		return p;
	}

	private void readTrias(LinkedTriaSurface lts) throws IOException
	{
		int count=0;

		// An empty list is recognised when '<' follows the opening tag, after any whitespace.
		_reader.skipWhiteSpace();
		String check=_reader.lookAhead(1);
		if("<".equals(check))
		{
			return;
		}
        while(true)
		{
			_reader.skipWhiteSpace();
			int tria[]=readITria();
			if(tria==null)
				throw new IOException("malformed triangle list");
			// Indices must lie between 0 and the vertex count minus one, since they are looked up
			// in _ltvs.
			LinkedTriaSurface.LinkedTria ltf=lts.add_face(_ltvs.get(tria[0]),_ltvs.get(tria[1]),_ltvs.get(tria[2]));
			_ltfs.add(ltf);
			count++;

			_reader.skipWhiteSpace();
			check=_reader.lookAhead(1);
			if(!";".equals(check))
			{
				_reader.skipWhiteSpace();
				if(_verbose)
					System.out.println(count+" iTrias read.");
				return;
			}
			else
				_reader.readNextCharacter();
        }
	}

	/**
	 * Uses the same layout as readPoint but with integers; readInt stops at a space, comma, ')',
	 * '<' or ';'.
	 */
	private int [] readITria() throws IOException
	{
		int [] ret=new int[3];

		_reader.skipWhiteSpace();
		if(_reader.readNextCharacter()!='(')
			return null;

		_reader.skipWhiteSpace();
		ret[0]=_reader.readInt();
		_reader.skipWhiteSpace();
		_reader.readNextCharacter();
		_reader.skipWhiteSpace();
		ret[1]=_reader.readInt();
		_reader.skipWhiteSpace();
		_reader.readNextCharacter();
		_reader.skipWhiteSpace();
		ret[2]=_reader.readInt();
		_reader.skipWhiteSpace();

		if(_reader.readNextCharacter()!=')')
			return null;

		_reader.skipWhiteSpace();

		return ret;
	}

}
