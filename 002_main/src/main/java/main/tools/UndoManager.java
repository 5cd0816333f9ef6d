package main.tools;

import java.util.ArrayList;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import misc.grid.BitCube;

/**
 * manages the undo/redo function for the segment changes
 */
public class UndoManager
{
	/**
	 * list if things that can be undone
	 */
	private ArrayList<Undo> _undo_list = new ArrayList<Undo>();
	
	/**
	 * list with things that can be redone
	 */
	private ArrayList<Undo> _redo_list;
	
	/**
	 * pointer to the next undo entry
	 */
	private int _pointer = -1;
	
	/**
	 *  max number of undo steps
	 */
	private static int _max_undo = 5;
	
	
	/**
	 * Standard constructor
	 */
	public UndoManager()
	{
		_redo_list = new ArrayList<Undo>();
	}

	/**
	 * Add an entry to the undo list
	 * @param seg the segment whose current state is stored
	 */
	public void add(Segment seg)
	{
		Undo undo = new Undo(seg, new BitCube(seg.get_bc(),true));
		
		//is there something to redo
		if(!_redo_list.isEmpty())
		{
			//increase the pointer to get the next place to undo
			_pointer++;
			
			//delete the remaining undo entries
			while(_pointer < _undo_list.size())
			{
				// After undos, the entries from the pointer onward hold states already restored,
				// and a new edit drops them. E.g. 3 entries and 2 undos leave the pointer at 0;
				// add moves it to 1, removes entries 1 and 2 and appends the new one at 1.
				_undo_list.remove(_pointer);
			}
			
			//add the entry and move the pointer to it
			_undo_list.add(undo);
			_pointer = _undo_list.size() - 1;
		}
		//is the undo list shorter than the highest possible undo value
		else if(_undo_list.size() < _max_undo)
		{
			//lets go and add the entry and increase the pointer
			_undo_list.add(undo);
			_pointer++;
		}
		
		//ok, max number of undo entries, remove the lowest ...
		else
		{
			// At the cap of five the oldest entry is dropped and _pointer stays on the last index.
			_undo_list.remove(0);
			_undo_list.add(undo);
		}
		
		//delete all the redo entries ...
		_redo_list = new ArrayList<Undo>();
		
	}
	
	/**
	 * returns the segment the next undo restores, or null if there is nothing to undo
	 */
	public Segment get_undo_segment()
	{
		if(_pointer == -1 || _undo_list.isEmpty())
		{
			return null;
		}
		return _undo_list.get(_pointer).get_seg();
	}
	
	/**
	 * performs the undo changing the segment
	 */
	public Boolean undo(Segment seg)
	{
		Undo redo;
		Undo undo;
		BitCube bc;
		Segment new_seg;
		Undo new_undo;
		ImageStack is;
		if(_undo_list.isEmpty())
		{
			return false;
		}
		// -1 means every stored entry has already been undone.
		if(_pointer == -1)
		{
			return false;
		}
		
		//add the actual state of the segment to the redo entries
		redo = new Undo(seg, new BitCube(seg.get_bc(),true));
		// The current state goes onto the redo list first so redo() can restore it.
		_redo_list.add(redo);
		is = MasterControl.get_is();
		undo = _undo_list.get(_pointer);
		seg = undo.get_seg();
		is.get_segment(seg.get_name());
		bc = undo.get_bc();
		
		//does the segment still exist??
		if(is.get_segment(seg.get_name()) == null)
		{
			//no, re-add
			new_seg = is.create_segment(seg.get_name(), seg.get_color());
			// A deleted segment is re-created with the same name and color, and the entry is
			// replaced so it refers to the new segment.
			new_seg.set_bc(bc);
			new_undo = new Undo(new_seg, bc);
			_undo_list.set(_pointer, new_undo);
		}
		else
		{
			//yes, everything is ok
			seg.set_bc(bc);
		}
		
		//move the pointer to the previous undo entry
		_pointer--;
		return true;
	}
	
	/**
	 * performs the redo.
	 */
	public Boolean redo()
	{
		Undo redo;
		Segment seg;
		if(_redo_list.isEmpty())
		{
			return false;
		}
		
		//get the entry
		redo = _redo_list.remove(_redo_list.size() - 1);
		seg = redo.get_seg();
		seg.set_bc(redo.get_bc());
		// Each redo moves the pointer forward one step, reversing the step its undo moved back.
		_pointer++;
		return true;
	}
	
	/**
	 * Holds a possible undo/redo entry
	 */
	private class Undo
	{
		/**
		 * segment to reset
		 */
		Segment _seg;
		
		/**
		 * The bitcube with the state of the segment
		 */
		BitCube _bc;
		
		public Undo(Segment seg, BitCube bc)
		{
			_seg = seg;
			_bc = bc;
		}
		
		/**
		 * returns the segment
		 */
		public Segment get_seg()
		{
			return _seg;
		}
		
		/**
		 * returns the bitcube with the state
		 */
		public BitCube get_bc()
		{
			return _bc;
		}
	}
}
