/*
 * Keeps per-segment display settings for the raycaster next to an ordered Swing list of segments,
 * mirroring the segments of the image stack obtained from MasterControl. The constructor and
 * update fill and empty two structures together: a HashMap from each segment to its settings, and
 * a list model whose order is the segment order. A shared "All Voxels" segment is re-added first
 * after every clear, and segments named ToolSegGen.TMP_SEG_NAME are skipped. Per-segment getters
 * and setters look the settings up in the map, and most setters then send one of three message
 * types to this object's observers.
 */
package raycaster.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.tools.ToolSegGen;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import raycaster.SegmentNormalMerger;
import raycaster.settings.SegmentRetriever;

/**
 * Service to decouple the runtime-segment states from their representation within the existing model.
 *
 */
public final class SegmentService extends YObservable implements YObserver, SegmentRetriever {


  /**
   * A custom segment list model with reduced functionality as compared to DefaultListModel.
   */
  private final class SegmentListModel implements ListModel<Segment>, Iterable<Segment> {
    /**
     * Backing list. Its index order is the order any JList on this model shows, and the order in
     * which get_segment_list returns active segments.
     */
    private final List<Segment> _segment_list = new ArrayList<>();

    /**
     * Events reach these listeners only through notify_list_data_listeners, which update also
     * calls directly for name and colour changes.
     */
    private final Set<ListDataListener> _data_listeners = new HashSet<>();


    @Override
    public void addListDataListener( final ListDataListener listener ) {
      _data_listeners.add(listener);
    }


    @Override
    public Segment getElementAt( final int index ) {
      // Throws IndexOutOfBoundsException for an index outside 0..getSize()-1, as ArrayList.get
      // does.
      return _segment_list.get(index);
    }

    @Override
    public int getSize() {return _segment_list.size();}

    @Override
    public void removeListDataListener( final ListDataListener listener ) {
      _data_listeners.remove(listener);
    }


    /**
     * Each event goes to the listener method matching its type. Listeners are kept in a HashSet, so
     * each is registered once and called in no fixed order.
     */
    public void notify_list_data_listeners( final ListDataEvent event ) {
      for (ListDataListener listener : _data_listeners) {
        switch (event.getType()) {
          case ListDataEvent.INTERVAL_ADDED:
            listener.intervalAdded(event);
            break;
          case ListDataEvent.INTERVAL_REMOVED:
            listener.intervalRemoved(event);
            break;
          // CONTENTS_CHANGED, the only other type this class creates, lands here.
          default:
            listener.contentsChanged(event);
        }
      }
    }


    @Override
    public Iterator<Segment> iterator() {return _segment_list.iterator();}


    public void add( final Segment segment ) {
      // Appends at the end, so the event names the old size as both bounds: with two segments
      // present, the new one is at index 2 and the event covers 2..2.
      final int insert_position = _segment_list.size();
      _segment_list.add(insert_position, segment);
      notify_list_data_listeners(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, insert_position, insert_position));
    }


    public void remove( final Segment segment ) {
      // The index is taken before removal because the event must name where the segment was.
      // List.remove(Object) drops only the first equal entry, and a segment that is not present
      // leaves the list unchanged and sends no event.
      final int remove_position = _segment_list.indexOf(segment);
      _segment_list.remove(segment);
      if (remove_position >= 0) {
        notify_list_data_listeners(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, remove_position, remove_position));
      }
    }


    public void clear() {
      // Computed before clearing: with three segments the event spans 0..2, and with an empty list
      // it spans 0..-1.
      final int last_item_removed = _segment_list.size() - 1;
      _segment_list.clear();
      notify_list_data_listeners(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, last_item_removed));
    }


    /**
     * @param segment the segment to move up
     */
    public void move_segment_up( final Segment segment ) {
      // Precondition: the segment is in the list and not first. Index 0 gives a swap position of
      // -1, and a missing segment gives -1 and -2; Collections.swap then throws
      // IndexOutOfBoundsException before any event is sent.
      final int segment_position = _segment_list.indexOf(segment);
      final int swap_position = segment_position - 1;
      swap_segments(segment_position, swap_position);
    }


    private void swap_segments( final int segment_position, final int swap_position ) {
      Collections.swap(_segment_list, segment_position, swap_position);
      // One CONTENTS_CHANGED event covers both swapped indices, for example 3 and 2 when moving
      // index 3 up.
      notify_list_data_listeners(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, segment_position, swap_position));
    }


    /**
     * @param segment the segment to move down
     */
    public void move_segment_down( final Segment segment ) {
      // Moving the last segment down gives a swap position equal to the size, which
      // Collections.swap rejects with IndexOutOfBoundsException.
      final int segment_position = _segment_list.indexOf(segment);
      final int swap_position = segment_position + 1;
      swap_segments(segment_position, swap_position);
    }
  }


  /**
   * Mutable display settings for one segment. add_segment creates a fresh instance with these
   * defaults each time, so re-adding a segment resets its settings.
   */
  private final static class SegmentState {
    private boolean _active = true;
    private float _surface_opacity = 0f;
    private SegmentNormalMerger _normal_merger = SegmentNormalMerger.GLOBAL_NORMAL;
    private boolean _surface_rendering = false;
    private boolean _show_backplane = true;
    private float _contour_size = 1f;
    private Color _contour_color = Color.BLACK;


    public boolean is_active() {
      return _active;
    }


    /**
     * @return Returns the contour_size.
     */
    public float get_contour_size() {
      return _contour_size;
    }


    /**
     * @param contour_size The contour size to set.
     */
    public void set_contour_size( final float contour_size ) {
      _contour_size = contour_size;
    }


    /**
     * @return Returns the contour_color.
     */
    public Color get_contour_color() {
      return _contour_color;
    }


    /**
     * @param contour_color The contour_color to set.
     */
    public void set_contour_color( final Color contour_color ) {
      _contour_color = contour_color;
    }


    public void set_active( final boolean active ) {
      _active = active;
    }


    public float get_surface_opacity() {
      return _surface_opacity;
    }


    public void set_surface_opacity( final float surfaceOpacity ) {
      _surface_opacity = surfaceOpacity;
    }


    public SegmentNormalMerger get_normal_merger() {
      return _normal_merger;
    }


    public void set_normal_merger( final SegmentNormalMerger normalMerger ) {
      _normal_merger = normalMerger;
    }


    public void set_surface_rendering( final boolean _surface_rendering ) {
      this._surface_rendering = _surface_rendering;
    }


    public boolean is_surface_rendering() {
      return _surface_rendering;
    }


    public void set_show_backplane( final boolean _show_backplane ) {
      this._show_backplane = _show_backplane;
    }


    public boolean is_show_backplane() {
      return _show_backplane;
    }
  }


  /**
   * Message type ids registered once at class initialisation. Activation and state messages carry
   * the affected segment; the position message carries none.
   */
  public static final int M_SEGMENT_ACTIVATION_CHANGED = Message.register_message("Segment's activation state changed");
  public static final int M_SEGMENT_STATE_CHANGED = Message.register_message("Segment state changed");
  public static final int M_SEGMENT_POSITION_CHANGED = Message.register_message("Segment position changed");


  /**
   * Central lookup for every per-segment accessor. A segment never added, already removed, or
   * skipped for its temporary name makes every getter and setter throw NullPointerException
   * carrying the segment's text.
   */
  private SegmentState get_segment_state( final Segment s ) {
    final SegmentState state = _segment_states.get(s);
    if (state == null) {
      throw new NullPointerException("Segment '" + s + "' not found");
    }
    return state;
  }


  public boolean is_active( final Segment s ) {
    final SegmentState state = get_segment_state(s);
    return state.is_active();
  }


  /**
   * Sends M_SEGMENT_ACTIVATION_CHANGED rather than the state message. The flag also decides
   * whether get_segment_list includes the segment.
   */
  public void set_active( final Segment s, final boolean active ) {
    final SegmentState state = get_segment_state(s);
    state.set_active(active);
    setChanged();
    notifyObservers(new Message(M_SEGMENT_ACTIVATION_CHANGED, s));
  }


  /**
   * setChanged is called just before notifyObservers here, as in every notifying method of this
   * class.
   */
  private void notify_observers_for_segment_state( final Segment s ) {
    setChanged();
    final Message message = new Message(M_SEGMENT_STATE_CHANGED, s);
    notifyObservers(message);
  }


  public SegmentNormalMerger get_segment_normal_merger( final Segment s ) {
    final SegmentState state = get_segment_state(s);
    return state.get_normal_merger();
  }


  public void set_segment_normal_merger( final Segment s, final SegmentNormalMerger merger ) {
    final SegmentState state = get_segment_state(s);
    state.set_normal_merger(merger);
    notify_observers_for_segment_state(s);
  }


  public void set_surface_opacity( final Segment s, final float opacity ) {
    final SegmentState state = get_segment_state(s);
    state.set_surface_opacity(opacity);
    notify_observers_for_segment_state(s);
  }


  public float get_surface_opacity( final Segment s ) {
    final SegmentState state = get_segment_state(s);
    return state.get_surface_opacity();
  }


  public void set_surface_rendering( final Segment s, final boolean surface_rendering ) {
    final SegmentState state = get_segment_state(s);
    state.set_surface_rendering(surface_rendering);
    notify_observers_for_segment_state(s);
  }


  public void set_show_backplane( final Segment s, final boolean show_backplane ) {
    final SegmentState state = get_segment_state(s);
    state.set_show_backplane(show_backplane);
    notify_observers_for_segment_state(s);
  }


  public boolean is_surface_rendering( final Segment s ) {
    final SegmentState state = get_segment_state(s);
    return state.is_surface_rendering();
  }


  public boolean is_show_backplane( final Segment s ) {
    final SegmentState state = get_segment_state(s);
    return state.is_show_backplane();
  }


  public Color get_contour_color( final Segment s ) {
    final SegmentState state = get_segment_state(s);
    return state.get_contour_color();
  }


  /**
   * Stores the colour without sending any message to observers; set_contour_thickness does the
   * same.
   */
  public void set_contour_color( final Segment s, final Color contour_color ) {
    final SegmentState state = get_segment_state(s);
    state.set_contour_color(contour_color);
  }


  /**
   * Thickness and contour size are the same stored value.
   */
  public float get_contour_thickness( final Segment s ) {
    final SegmentState state = get_segment_state(s);
    return state.get_contour_size();
  }


  public void set_contour_thickness( final Segment s, final float contour_size ) {
    final SegmentState state = get_segment_state(s);
    state.set_contour_size(contour_size);
  }


  /**
   * @return All segments that are activated, as a new list.
   */
  public List<Segment> get_segment_list() {
    // Walks the list model in its displayed order, so the result keeps that order and includes
    // ALL_VOXELS_SEGMENT whenever it is active. Later moves or activation changes do not alter a
    // list already returned.
    final List<Segment> segment_list = new ArrayList<>();

    for (final Segment s : _segment_list_model) {
      final SegmentState state = get_segment_state(s);
      if (state.is_active()) {
        segment_list.add(s);
      }
    }
    return segment_list;
  }


  public ListModel<Segment> get_segment_list_model() {
    // Returns the live model, so a JList built on it sees every later add, remove, clear and move.
    return _segment_list_model;
  }


  /**
   * Kept in step with the list model: add_segment, remove_segment and clear_segments change both.
   */
  private final Map<Segment, SegmentState> _segment_states = new HashMap<>();

  private final SegmentListModel _segment_list_model = new SegmentListModel();

  /**
   * Created once when the class is initialised and shared by every SegmentService. clear_segments
   * re-adds it first, so it is at index 0 after each clear, though moves can shift it.
   */
  public static final Segment ALL_VOXELS_SEGMENT = create_all_voxels_segment();


  private static Segment create_all_voxels_segment() {
    final Segment s = new Segment("All Voxels", 0, 0, 0);
    s.set_color(Color.BLACK.getRGB());
    return s;
  }


  /**
   * The instance fields declared further down are initialised before this body runs, so
   * clear_segments can use them. Clearing first puts All Voxels at index 0, then the stack's
   * segments follow in its segment map's iteration order. Registering as an observer last lets
   * later stack changes reach update.
   */
  SegmentService() {
    clear_segments();
    final ImageStack is = MasterControl.get_is();
    for (final Segment s : is.get_seg_map().values()) {
      if (!s.get_name().equals(ToolSegGen.TMP_SEG_NAME)) {
        add_segment(s);
      }
    }
    is.addObserver(this, "SegmentService()");
  }


  // //////// IMPLEMENT: YObserver //////////////

  @Override
  public void update( final YObservable o, final Message arg ) {
    // Both messages drop every segment and its settings, leaving only All Voxels with fresh
    // defaults.
    if ((arg._type == ImageStack.M_CLEAR) || (arg._type == ImageStack.M_LOADING_START)) {
      clear_segments();
    } else if (arg._type == ImageStack.M_NEW_SEGMENT) {
      final Segment s = (Segment) arg._obj;
      // Same temporary-name filter as the constructor, applied to each newly created segment.
      if (!ToolSegGen.TMP_SEG_NAME.equals(s.get_name())) {
        add_segment(s);
      }
    } else if (arg._type == ImageStack.M_DEL_SEGMENT) {
      final Segment s = (Segment) arg._obj;
      remove_segment(s);
    } else if ((arg._type == Segment.M_SEG_NAME_CHANGED) || (arg._type == Segment.M_SEG_COL_CHANGED)) {
      // Name and colour changes alter how rows are drawn but not the list itself, so every row is
      // marked changed: with four segments the event spans 0..3.
      _segment_list_model.notify_list_data_listeners(new ListDataEvent(_segment_list_model, ListDataEvent.CONTENTS_CHANGED, 0, _segment_list_model.getSize() - 1));
    }
  }


  /**
   * Appends to the list end with default settings. A segment already present gets its settings
   * reset and a second list entry.
   */
  private void add_segment( final Segment s ) {
    _segment_states.put(s, new SegmentState());
    _segment_list_model.add(s);
  }


  private void clear_segments() {
    // The list model is cleared first, so its listeners get the removal event before the settings
    // map is emptied.
    _segment_list_model.clear();
    _segment_states.clear();
    add_segment(ALL_VOXELS_SEGMENT);
  }


  /**
   * A segment that is not present changes neither structure and sends no list event.
   */
  private void remove_segment( final Segment s ) {
    _segment_list_model.remove(s);
    _segment_states.remove(s);
  }


  public void move_segment_up( final Segment s ) {
    // If the swap throws, the position message below is never sent.
    _segment_list_model.move_segment_up(s);

    notify_observers_for_segment_position();
  }


  private void notify_observers_for_segment_position() {
    setChanged();
    final Message m = new Message(M_SEGMENT_POSITION_CHANGED);
    notifyObservers(m);
  }


  public void move_segment_down( final Segment s ) {
    _segment_list_model.move_segment_down(s);

    notify_observers_for_segment_position();
  }


  /**
   * Linear search in list order. It returns the first segment with an equal name, active or not
   * and including ALL_VOXELS_SEGMENT, or null when none matches.
   */
  public Segment get_segment_by_name( final String name ) {
    for (final Segment segment : _segment_list_model) {
      if (segment.get_name().equals(name)) {
        return segment;
      }
    }

    return null;
  }


  @Override
  public Segment segment_for_name( final String name ) {
    // Satisfies SegmentRetriever with the same lookup, so unknown names also give null here.
    return get_segment_by_name(name);
  }

}
