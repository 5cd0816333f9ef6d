package misc.linkedsurface.storage;

import java.util.AbstractList;
import java.util.Iterator;

/**
 * Self written class
 * functions as a double linked list and can work with an {@link MyListIterator}.
 *
 * @param <E> specific class of elements in the list
 */
public class MyList<E> extends AbstractList<E>{

    /**
     * An empty list has both ends null, and a single element is both first and last.
     */
    private MyListElement<E> _first; //first element of the list
    private MyListElement<E> _last; //last element of the list
    private int _size = 0; //size of the list

    //default constructor
    public MyList(){
        this._first = null;
        this._last = null;
    }

    /**
     * function to create an iterator to the list
     * @return the iterator
     */
    public Iterator<E> iterator(){
        // Iteration follows _next from _first, so elements come back in insertion order.
        return new MyListIterator<E>(this._first, this);
    }


    /**
     * function to add a new entry to the end of the list
     * @param obj the object to add
     * @return true if successful
     */
    public boolean add(E obj){
        //if first element
        if(this._first == null){
            this._first = new MyListElement<E>(obj, null, null);
            this._last = this._first;
        }
        //create new Element and add it to the end
        else{
            // The new element is linked back to the old last element before that element's _next
            // is pointed at it.
            MyListElement<E> m = new MyListElement<E>(obj, this._last, null);
            this._last._next = m;
            this._last = m;
        }
        this._size++;
        return true;
    }


    /**
     * function to return the size of the list
     * @return the size of the list
     */
    public int size(){return this._size;}


    /**
     * invalid function!
     * @param index the index of the item.
     * @return null
     */
    public E get(int index){return null;}


    /**
     * function to get the first element of the list
     * @return the first element of the list
     */
    public MyListElement<E> getFirstListElement(){return this._first;}


    /**
     * function to get the last element of the list
     * @return the last element of the list
     */
    public MyListElement<E> getLastListElement(){return this._last;}


    /**
     * function to remove an element from the list and connect its neighbours
     * @param mle the element which is to be removed
     */
    public void remove(MyListElement<E> mle){

        // The ends are moved before mle.remove() clears the links they are read from.
        if(this._first == mle){
            this._first = mle._next;
        }

        if(this._last == mle){
            this._last = mle._prev;
        }

        //remove and reduce size by one
        mle.remove();
        // The size is decremented without any check, so mle must belong to this list.
        this._size--;
    }

    /**
     * function to remove all elements from the list
     */
    public void clear(){
        // Only the ends are dropped here. The elements keep their links to each other.
        this._first = null;
        this._last = null;
        this._size = 0;
    }
}
