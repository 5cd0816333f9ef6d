package raycaster.keyframes;

/**
 * Notified by the editor after each list change, with indices into the keyframe list.
 * frame_deleted receives the index the frame had before removal.
 */
public interface KeyframeTimelineEditorCallback<Frame extends EditableBSplinePoint<Frame>> {

    /**
     * Create a new keyframe based on the current view. 
     */
    public Frame record_view();


    /**
     * Set the current view to the given keyframe.
     */
    public void set_view(Frame f);


    /** 
     * A frame was just inserted into the editor at this index.
     */
    public void frame_inserted(int i);

    /**
     * The frame at index i was just deleted from the keyframe list.
     * @param i
     */
    public void frame_deleted(int i);


    /**
     * The frame was just overwritten at index i.
     */
    public void frame_overwritten(int i);

    
    /**
     * The keyframe list was cleared.
     */
    public void cleared();
    
}
