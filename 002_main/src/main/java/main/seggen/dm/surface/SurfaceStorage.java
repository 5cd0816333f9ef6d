/*
 * Keeps a single, lazily created list of SurfaceAndMetadata objects and tells its observers about
 * additions, removals, transformations and resets through Message objects that carry the affected
 * entry. On construction it subscribes to MasterControl.get_is(), and it empties the list when
 * that source sends M_CLEAR or M_LOADING_START. Remove, transform and reset act only on entries
 * already in the list, while add accepts any entry, duplicates included.
 */
package main.seggen.dm.surface;

import java.util.Iterator;
import java.util.LinkedList;

import main.ImageStack;
import main.MasterControl;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

public class SurfaceStorage extends YObservable implements YObserver {
    /**
     * Message type ids are registered once, when the class is initialised, and shared by every
     * observer.
     */
    public static final int M_ADD_SURFACE = Message.register_message("DMSurface added");
    public static final int M_DEL_SURFACE = Message.register_message("DMSurface deleted");
    public static final int M_EDIT_SURFACE = Message.register_message("DMSurface edited");
    public static final int M_TRANSFORMED_SURFACE = Message.register_message("DMSurface transformed");
    public static final int M_RESET_SURFACE = Message.register_message("DMSurface resetted");
    private static SurfaceStorage _instance;

    /**
     * The first call builds the instance, and its constructor also registers it as an observer of
     * the image stack.
     */
    public static SurfaceStorage getInstance() {
        if (_instance == null)
            _instance = new SurfaceStorage();
        return _instance;
    }
    private LinkedList<SurfaceAndMetadata> surfaces;

    public void addSurface(SurfaceAndMetadata samd) {
        surfaces.add(samd);
        setChanged();
        notifyObservers(new Message(M_ADD_SURFACE, samd));
    }

    public void removeSurface(SurfaceAndMetadata samd) {
        // Only delete if it is part of my list
        if (this.surfaces.contains(samd)) {
            this.surfaces.remove(samd);
            setChanged();
            notifyObservers(new Message(M_DEL_SURFACE, samd));
        }
    }

    public void transformedSurface(SurfaceAndMetadata samd) {
        // Only transform if it is part of my list
        if (this.surfaces.contains(samd)) {
            setChanged();
            notifyObservers(new Message(M_TRANSFORMED_SURFACE, samd));
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made through it send no messages.
     */
    public LinkedList<SurfaceAndMetadata> getSurfacesAndMetadata() {
        return surfaces;
    }

    /**
     * Linear search that compares each entry's toString() with name; the first match wins, and
     * null is returned when nothing matches.
     */
    public SurfaceAndMetadata getSurfaceAndMetadata(String name) {
        Iterator<SurfaceAndMetadata> it = surfaces.iterator();
        SurfaceAndMetadata samd = null;
        while (it.hasNext()) {
            samd = it.next();
            if (samd.toString().equals(name))
                return samd;
        }
        return null;
    }

    private SurfaceStorage(){
        surfaces = new LinkedList<SurfaceAndMetadata>();
        MasterControl.get_is().addObserver(this, "SurfaceStorage()");
    }

    public void update(YObservable sender, Message m) {
        // The list is cleared without sending any M_DEL_SURFACE messages.
        if (m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_LOADING_START) {
            surfaces.clear();
        }
    }
    
    public void resetSurface(SurfaceAndMetadata samd) {
        if (this.surfaces.contains(samd)) {
            setChanged();
            notifyObservers(new Message(M_RESET_SURFACE, samd));
        }
    }
}
