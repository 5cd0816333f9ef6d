/*
 * Reads text token by token over a BufferedReader, holding the current line in _buffer with cursor
 * _idx and pulling the next line whenever the rest runs out. Token reads stop in front of the
 * nearest separator and leave it unread, so callers consume separators themselves. lookAhead and
 * isNext inspect the text without advancing.
 */
package misc.linkedsurface.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LTSReader
{
	/**
	 * Stop strings for numbers: in "(1.5, 2)", after '(' readDouble returns "1.5" and leaves the
	 * cursor on ','.
	 */
	private static final String [] _whitespace_comma_bracket_separator={" ",",",")","<",";"};

	private BufferedReader _br;
	private int _line_number=0;

	private int _idx=0;

	private String _buffer;

	private int count_rest() { return _buffer.length()-_idx; }

	public LTSReader(InputStream is) { this(new BufferedReader(new InputStreamReader(is))); }
	public LTSReader(BufferedReader br)
	{
		_br=br;
		_buffer="";
		_idx=0;
	}

	private void getNextLine() throws IOException
	{
		_line_number++;
		_buffer=_br.readLine();
		_idx=0;
	}
	/**
	 * Keeps the unread rest and appends whole lines, with no separator between them, until the
	 * buffer holds more than min_chars characters; _idx restarts at 0.
	 */
	private void getNextLine(int min_chars) throws IOException
	{
		_buffer=_buffer.substring(_idx);
		_idx=0;
		while(_buffer.length()<=min_chars)
		{
			_buffer+=_br.readLine();
			_line_number++;
		}
	}

	public char readNextCharacter() throws IOException
	{
		if(count_rest()==0)
			getNextLine();

		return _buffer.charAt(_idx++);
	}

	public String readNextCharacters(int amount) throws IOException
	{
		if(count_rest()<amount)
			getNextLine(amount);

		String ret=_buffer.substring(_idx,_idx+amount);
		_idx+=amount;

		return ret;
	}

	/**
	 * Stops on the first non-whitespace character, refilling from the next line at each line end,
	 * so line breaks count as whitespace.
	 */
	public void skipWhiteSpace() throws IOException
	{
		do
		{
			if(count_rest()==0)
				getNextLine();
			else if(Character.isWhitespace(_buffer.charAt(_idx)))
				_idx++;
			else break;
		}
		while(true);
	}

	/**
	 * Returns the text up to the earliest occurrence of any stop string, joining lines that
	 * contain none, and leaves the cursor on it. Returns null if input ends first.
	 */
	public String readUntilString(String [] stopStrings,int max_size) throws IOException
	{
		int index=-1;
		String ret="";

		do
		{
			for(int i=0;i<stopStrings.length;i++)
			{
				int tempidx=_buffer.indexOf(stopStrings[i],_idx);
				if(tempidx>=0)
				{
					if(index<0)
						index=tempidx;
					else if(tempidx<index)
						index=tempidx;
				}
			}

			if(index==-1)
			{ // was not found. Must read another line
				ret+=_buffer.substring(_idx);
				getNextLine();
				if(_buffer==null)
					break; // end of the text
			}
		}
		while(index==-1);

		if(index==-1)
		{
			for(String stop:stopStrings) System.err.println(stop+" ");
			System.err.println("Not found in line: " + _line_number);
			return null;
		}

		ret+=_buffer.substring(_idx, index); // returns only the text before the stop-string
		_idx=index; // sets the index to be at the stop-string

		return ret;
	}

	public int readInt() throws IOException
	{
		String str=readUntilString(_whitespace_comma_bracket_separator,100);
		return Integer.parseInt(str);
	}
	public float readFloat() throws IOException
	{
		String str=readUntilString(_whitespace_comma_bracket_separator,100);
		return (float)Double.parseDouble(str);
	}
	public double readDouble() throws IOException
	{
		String str=readUntilString(_whitespace_comma_bracket_separator,100);
		return Double.parseDouble(str);
	}

	/**
	 * Returns everything up to and including the next '>', for example "<geometry>".
	 */
	public String readTag() throws IOException
	{
		String tag=readUntilString(new String[]{">"},Integer.MAX_VALUE);
		if(tag==null)
			return null;
		tag+=readNextCharacter();
		return tag;
	}

	public boolean isNext(String compare) throws IOException
	{
		while(count_rest()<compare.length())
			getNextLine(compare.length());

		for(int i=0;i<compare.length();i++)
			if(_buffer.charAt(_idx+i)!=compare.charAt(i))
				return false;

		return true;
	}

	public void skip(int amount) throws IOException
	{
		if(count_rest()<amount)
			getNextLine(amount);
		_idx+=amount;
	}

	/**
	 * Leaves the cursor at the start of "</name>" so the next readTag returns that closing tag; if
	 * input ends first, only an error is printed.
	 */
	public void skipUntilClosingTag(String element_name) throws IOException
	{
		String full_str="</"+element_name+">";

		int index=Integer.MAX_VALUE;

		do
		{
			index=_buffer.indexOf(full_str,_idx);
			if(index==-1) 
			{
				getNextLine(); 
				if(_buffer==null)
					break; // end of the text
			}
		}
		while(index==-1);

		if(index==-1)
		{
			System.err.println("Closing " + full_str + " tag not found until line: " + _line_number);
		}
		else
		{
			_idx=index;
		}
	}

	/**
	 * Returns the next characters without advancing the cursor, joining lines if the current one
	 * is too short.
	 */
	public String lookAhead(int number_of_chars) throws IOException
	{
		if(count_rest()<number_of_chars)
			getNextLine(number_of_chars);
		return _buffer.substring(_idx, _idx+number_of_chars);
	}
}
