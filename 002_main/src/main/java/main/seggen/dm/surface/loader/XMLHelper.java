package main.seggen.dm.surface.loader;

import java.util.HashMap;

public class XMLHelper
{
	/** Checks if a XML tag is closed */
	public static boolean isClosed(String tag)
	{
		tag = tag.trim();
		// check if the last non-space character is a slash
		if(tag.matches("[\\s\\S]*[\\s]*[/][\\s]*>")){
			return true;
		}
		return false;
	}
	
	/** Checks if a XML tag is a closing tag */
	public static boolean isClosingTag(String tag)
	{
		tag = tag.trim();
		// check if the character after '<' is a slash
		if(tag.charAt(1)=='/'){
			return true;
		}
		return false;
	}
	
	/** Gets all attributes from a XML tag */
	public static HashMap<String,String> getAttributes(String tag)
	{
		HashMap<String,String> ret = new HashMap<String, String>();
		tag = tag.trim();
		
		// cut opening '<'
		tag = tag.substring(1);
		tag = tag.trim();
		
		// cut element name
		int idx = tag.indexOf(" ");
		// No space after the element name means no attributes, e.g. "<root>" gives an empty map.
		if(idx<0){
			return ret;
		}
		tag = tag.substring(idx);
		
		while(true){
			tag = tag.trim();
			
			// check if we've reached the end of the tag
			if(tag.startsWith("/") || tag.startsWith(">")){
				return ret;
			}
			// find attribute name and cut it from the string
			int equalsIndex = tag.indexOf("=");
			String attrName = tag.substring(0, equalsIndex);
			tag = tag.substring(equalsIndex+1);
			
			
			tag = tag.trim();
			
			// find attribute value
			tag = tag.substring(1); // cut doublequote
			String attrVal = "";
			int searchStart = 0;
			// Counts raw characters taken from the tag, including escaped quotes, so the value can
			// be cut from the tag afterwards.
			int attrLength = 0;
			while(true){
				// find next non-escaped doublequote
				int endidx = -1;
				endidx = tag.indexOf("\"", searchStart);
				
				attrVal += tag.substring(searchStart, endidx);
				attrLength += tag.substring(searchStart, endidx).length();
				
				// check if last doublequote is escaped
				if(attrVal.endsWith("\\")){
					// check if the preceeding backslash is escaped too
					String testSlashsString = "";
					// Grows a run of backslashes until the value no longer ends with it, so its
					// length minus one is the number of trailing backslashes. For a\\ that is 2
					// (even, the quote ends the value); for a\ it is 1 (odd, the quote is
					// escaped).
					for(int i=0; i<=attrVal.length(); i++){
						testSlashsString += "\\";
						// check if string is not accidentally longer than we can build with backslashes
						if(! attrVal.endsWith(testSlashsString))
							break;
					}
					// the length minus one is the number of trailing backslashes
					if((testSlashsString.length()-1)%2==0){
						// there was an even number of backslashes, so the last quote is fine
						break;
						
					}
					// there was an odd number of backslashes, so cut the last one and keep searching
					attrLength++; // add the last quote
					// Drops the escaping backslash and keeps the quote as part of the value.
					attrVal = attrVal.substring(0, attrVal.length()-1);
					searchStart = endidx+1;
					attrVal += "\"";
				}else{
					// last character is the first non escaped doublequote -> probably
					// a legal end quote
					break;
				}
			}
			// The extra one skips the closing quote.
			tag = tag.substring(attrLength+1); // cut value
			
			// replace escaped characters
			String restString = attrVal;
			int foundidx = -1;
			attrVal = "";
			
			//TODO what about the other escaped characters?
			// replace backslashs
			while((foundidx=restString.indexOf("\\\\"))>=0){
				attrVal += restString.substring(0, foundidx);
				attrVal += "\\";
				restString = restString.substring(foundidx+2);
			}
			attrVal += restString;
			
			// add attributes to list
			attrName = attrName.trim();
			// A repeated attribute name overwrites the earlier value.
			ret.put(attrName, attrVal);
		}
		
	}
	
	/** Gets the name of the element from an opening or closing tag, e.g. "root"
	 * from <root> or </root> */
	public static String getElementName(String tag)
	{
		tag = tag.trim();
		// cut opening '<'
		if(tag.startsWith("</")){
			tag = tag.substring(2);
		}else{
			tag = tag.substring(1);
		}
		tag = tag.trim();
		
		
		// find end index of element name
		int space_idx = tag.indexOf(" ");
		// A missing delimiter becomes MAX_VALUE so Math.min picks the nearest delimiter that is
		// present.
		if(space_idx==-1){
			space_idx = Integer.MAX_VALUE;
		}
		
		int bracket_idx = tag.indexOf(">");
		if(bracket_idx==-1){
			bracket_idx = Integer.MAX_VALUE;
		}
		
		int slash_idx = tag.indexOf("/");
		if(slash_idx==-1){
			slash_idx = Integer.MAX_VALUE;
		}
		int min = Math.min(slash_idx, space_idx);
		min = Math.min(bracket_idx, min);
		
		String ret = tag.substring(0, min);
		// Names are lowercased, so <Model> and </MODEL> both give "model".
		return ret.trim().toLowerCase();
	}
}
