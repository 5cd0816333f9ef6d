package misc.linkedsurface.storage;

import java.util.Iterator;

/**
 * Self written class
 * represents an own Iterator to use with {@link MyList}
 *
 * @param <E> specific class of element
 */
public class MyListIterator<E> implements Iterator<E>{

    private MyListElement<E> _current; //internal pointer to an {@link MyListElement}
    private MyListElement<E> _lastReturned; //element most recently returned by next()
    private final MyList<E> _list; //list the elements belong to

    public MyListIterator(MyListElement<E> start, MyList<E> list){
        this._current = start;
        this._list = list;
    }

    /**
     * used in a for loop to check if end of list is reached
     * @return if next element exists
     */
    public boolean hasNext(){
        // hasNext is true while _current points to an element. An iterator started on an empty
        // list returns nothing.
        return (this._current != null) ? true : false;
    }

    /**
     * gets the next element of the iterator
     * @return the next element
     */
    public E next(){
        //gets the next element and moves iterator one step further
        this._lastReturned = this._current;
        E result = this._current._obj;
        // The iterator moves on before returning, so _current is always the element after the one
        // just returned.
        this._current = this._current._next;
        return result;
    }

    /**
     * removes the current element from the list
     */
    public void remove(){
        // The element unlinked is the one most recently returned by next().
        this._list.remove(this._lastReturned);
        this._lastReturned = null;
        return;
    }
}
