package misc.linkedsurface.storage;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Iterator;

/**
 * Self written class.
 * This acts as an self written {@link AbstractList} and an internalized array
 * so it can be used in a for loop and as an array.
 * The array will increase size on need.
 *
 * @param <E> specific class of object to store
 */
public class MyParentContainer<E> extends AbstractList<E>{

    /**
     * A full array grows by this many slots, e.g. capacity 0 → 2 → 4 → 6.
     */
    private static int DEF_INC = 2; //default increment

    private E[] _storage; //internal array
    private int _size = 0; //number of stored elements

    @SuppressWarnings("unchecked")
    public MyParentContainer(Class<?> c){
        // The initial capacity is 0, so the first add allocates storage.
        this(c, 0);
    }

    /**
     * Array.newInstance creates a real array of class c. Storing an element of another type throws
     * ArrayStoreException, and a negative def_size throws NegativeArraySizeException.
     */
    @SuppressWarnings("unchecked")
    public MyParentContainer(Class<?> c, int def_size){
        //create the array and set its size
        E[] storage = (E [])Array.newInstance(c, def_size);
        _storage = storage;
        _size = 0;
    }

    /**
     * removes the element the given iterator returned last
     * @param mpci the iterator pointing behind the element
     */
    public void remove(MyPCIterator<E> mpci){

        // next() has already moved the iterator past the element, so it is one back and the
        // iterator steps back with it.
        mpci._idx--;

        //rebuild the array without the removed element
        for(int i = mpci._idx; i<this._size-1; i++){
            // Each element after the index moves one slot to the left. The old last slot keeps its
            // reference.
            this._storage[i] = this._storage[i+1];
        }

        //reduce the size
        this._size--;
    }

    /**
     * function to get the element at an index from this list
     * @param index the index of the item.
     * @return the object at the index
     */
    public E get(int index){
        // Indices at or past _size return null instead of throwing. A negative index throws
        // ArrayIndexOutOfBoundsException.
        return (index < this._size) ? this._storage[index] : null;
    }

    /**
     * creates an respective iterator to the list
     * @return the new {@link MyPCIterator} to this list
     */
    public Iterator<E> iterator(){
        return new MyPCIterator<E>(this, 0);
    }

    /**
     * adds an element to the end of the list
     * @param obj the object to add
     * @return true because it was successful
     */
    @SuppressWarnings("unchecked")
    public boolean add(E obj){

        //if no space is left, the array must be resized
        if(this._size == this._storage.length){
            // The new array takes the old component type, so the class passed to the constructor
            // still applies after growth.
            E[] storage = (E[])Array.newInstance(this._storage.getClass().getComponentType(), this._size +DEF_INC);
            System.arraycopy(this._storage, 0, storage, 0, this._size);
            _storage = storage;
        }

        //add the element at the end and increment size of list
        this._storage[this._size] = obj;
        this._size++;
        return true;
    }

    /**
     * function to get the size of the list
     * @return the size of the list
     */
    public int size(){return _size;}

    /**
     * function to set the size of the list to 0
     */
    public void clear(){
        // The array and its references are kept, and later adds overwrite the slots from 0.
        this._size = 0;
    }

    /**
     * @return the size of internal storage
     */
    public int max_size(){
        return _storage.length;
    }

    /**
     * function to get the first element of the list
     * @return the first element of the list
     */
    public E getFirst(){
        // Slot 0 is read without checking _size.
        return this._storage[0];
    }

    /**
     * function to get the last element of the list
     * @return the last element of the list
     */
    public E getLast(){
        // On an empty container this reads index -1 and throws ArrayIndexOutOfBoundsException.
        return this._storage[this._size-1];
    }
}
