package misc.linkedsurface.storage;

import java.util.Iterator;

/**
 * Self written class.
 * as Iterator to use with {@link MyParentContainer}
 * @param <E> specific class of object stored in the container
 */
public class MyPCIterator<E> implements Iterator<E>{

    private MyParentContainer<E> _mpc; //the respective container
    /**
     * _idx is the index the next call to next() reads. After that call it points one past the
     * returned element.
     */
    public int _idx; //the current index

    public MyPCIterator(MyParentContainer<E> mpc, int idx){
        _mpc = mpc;
        _idx = idx;
    }

    /**
     * used in a for loop to check if end of container is reached
     * @return if next element exists
     */
    public boolean hasNext(){
        // The bound is checked against the live size, so a removal during iteration shortens the
        // range.
        return (this._idx < this._mpc.size()) ? true : false;
    }

    /**
     * gets the next element of the iterator
     * @return the next element
     */
    public E next(){
        //get the next element and advances iterator
        return this._mpc.get(this._idx++);
    }

    /**
     * removes the current element and the container is rebuilt
     */
    public void remove(){
        // Removes the element last returned by next(); the container steps _idx back onto its
        // slot, so the element moved into that slot is returned next.
        this._mpc.remove(this);
    }
}
