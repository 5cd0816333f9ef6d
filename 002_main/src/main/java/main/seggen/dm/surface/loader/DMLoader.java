/*
 * Fills a DMSurface's type and name while the labeled surface loader reads the rest of the file.
 * load_start first resets both to empty strings, parse_tag copies them from a model tag's
 * attributes, and every tag, model included, is still passed on to the superclass parser.
 */
package main.seggen.dm.surface.loader;

import java.io.IOException;
import java.util.HashMap;

import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;
import misc.linkedsurface.loader.LabeledLTSLoader;

public class DMLoader extends LabeledLTSLoader
{
	public static final String ATTRIB_ID_TYPE = "type";
	public static final String ATTRIB_ID_NAME = "name";
	
	@Override
	protected void load_start(LinkedTriaSurface lts)
	{
		DMSurface dms = (DMSurface)lts;
		dms._type = "";
		dms._name = "";
	}
	
	@Override
	protected void parse_tag(LinkedTriaSurface lts, String tag, HashMap<String,String> attribs) throws IOException
	{
		DMSurface dms = (DMSurface)lts;
		// A model tag without type or name keeps the empty string set in load_start, because the
		// null checks skip the assignment.
		if(tag.equals("model")){
			// attributes
			if(attribs.get(ATTRIB_ID_TYPE)!=null){
				dms._type = attribs.get(ATTRIB_ID_TYPE);
			}
			if(attribs.get(ATTRIB_ID_NAME)!=null){
				dms._name = attribs.get(ATTRIB_ID_NAME);
			}
			super.parse_tag(lts, tag, attribs);
		}else{
			super.parse_tag(lts, tag, attribs);
		}
	}

	@Override
	protected void load_end(LinkedTriaSurface lts) {
		// nothing to do
	}
}
