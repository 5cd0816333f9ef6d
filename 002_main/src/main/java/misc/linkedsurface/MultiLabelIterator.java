package misc.linkedsurface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class MultiLabelIterator<E> implements Iterator<E> {

	/**
	 * One iterator per label, taken once in the constructor.
	 */
	private ArrayList<Iterator<E>> iterators = new ArrayList<Iterator<E>>();
	private int index;
	
	public MultiLabelIterator(List<Label<E>> labels)
	{
		for (Label<E> label : labels)
		{
			this.iterators.add(label.get_elements_iterator());
		}
		this.index = 0;
	}
	
	@Override
	public boolean hasNext()
	{
		// Skips exhausted iterators and leaves index on one that has a next element; next relies
		// on this. An empty label list gives false.
		if (this.index >= iterators.size())
		{
			return false;
		}
		
		Iterator<E> iter = iterators.get(index);
		
		while(!iter.hasNext())
		{
			index++;
			if (index >= iterators.size())
			{
				return false;
			}
			iter = iterators.get(index);
		}
		
		return true;
	}

	@Override
	public E next()
	{
		// Check if there is a valid next item.  (Will also change index to correct one if needed)
		if (!hasNext())
		{
			throw new NoSuchElementException();
		}
		
		// Now use an iterator that is known to have a next item.
		Iterator<E> iter = iterators.get(index);
		return iter.next();
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
