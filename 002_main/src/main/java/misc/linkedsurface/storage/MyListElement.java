package misc.linkedsurface.storage;

/**
 * Self written class.
 * acts as element for the {@link MyList} to allow the list
 * to be used as DoubleLinked List.
 *
 * @param <E> specific class of element
 */
public class MyListElement<E> {

    public E _obj;
    public MyListElement<E> _prev;
    public MyListElement<E> _next;

    public MyListElement(E obj, MyListElement<E> previous, MyListElement<E> next){
        //init variables
        _obj = obj;
        _prev = previous;
        _next = next;
    }


    /**
     * function to remove the element from the DoubleLinkedList and connect its neighbours
     * possible garbage collection afterwards
     */
    public void remove(){
        //will connect the neighbours
        if(this._next != null)
            this._next._prev = this._prev;
        // At either end of the list a neighbour may be null, so only the neighbours that exist are
        // relinked.
        if(this._prev != null)
            this._prev._next = this._next;
        //delete its references
        this._prev = null;
        // The links are cleared after the neighbours are joined. The list's first and last
        // pointers are left to the caller.
        this._next = null;
    }
}
