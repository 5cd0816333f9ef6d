package raycaster.keyframes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Timeline editor for keyframes. Each keyframe has a time t on the x axis and a separate y value
 * in [0,1], kept in _ys and drawn as a handle above the play bar. _keyframes and _ys are parallel
 * lists and must stay the same length and order.
 */
public class KeyframeTimelineEditor<Frame extends EditableBSplinePoint<Frame>> extends JComponent{
   
    private JScrollPane _scroll_pane;

	private static final long serialVersionUID = -5827533852974568558L;


	/**
     * The number of pixels away from a Y handle a click must be to count.
     */
    private final int _y_handle_radius = 8;

    
    
    
    /**
     * Height in pixels of the play bar strip at the bottom; keyframe lines and handles are drawn
     * above it.
     */
    private final int _play_bar_height = 50;
    
    private boolean _disable_toatlly;
    
    private KeyframeTimelineEditorCallback<Frame> _callback;

    private Class<Frame> _frame_class;
    /**
     * Kept in increasing t order, with the first keyframe at t=0. Index i here matches index i in
     * _ys.
     */
    private ArrayList<Frame> _keyframes = new ArrayList<Frame>();
    private ArrayList<Double> _ys = new ArrayList<Double>();

    /**
     * Pixels per second of timeline. Wheel zoom keeps it within [0.001, 1000].
     */
    private double _zoom = 30;

    /**
     * -1 means nothing is selected.
     */
    private int _selected_index = -1;
    /**
     * True when the last click that hit a keyframe landed within _y_handle_radius of its y handle;
     * dragging then edits y instead of t.
     */
    private boolean y_handle_selected;

    private int _degree; 
    /**
     * Both interpolators are built lazily and set to null whenever keyframes, degree, weights or
     * multiplicities change, so null means rebuild on next use.
     */
    private SymmetricBSplineInterpolator<DataPoint1D> _y_interpolator;
    private SymmetricBSplineInterpolator<Frame> _frame_interpolator;
    
    private Box _controls = Box.createVerticalBox();
    private JButton _record_keyframe_button = new JButton("Record Keyframe");
    private JButton _overwrite_keyframe_button = new JButton("Overwrite Keyframe");
    private JButton _clear_button = new JButton("Clear");
    private JButton _delete_keyframe_button = new JButton("Delete Keyframe");
    private JSpinner _degree_input = new JSpinner(new SpinnerNumberModel(3, 1, 20, 1));
    private JSpinner _weight_input = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 100, 0.1));
    private JSpinner _mult_input = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
    
    /**
     * Gap kept between neighbouring keyframe times when a drag is clamped, so that no two
     * keyframes share a t.
     */
    private double _epsilon = 1e-5;
    
    
    public KeyframeTimelineEditor(Class<Frame> frame_class){
        _frame_class = frame_class;
        // set_preferred_size also resizes this pane, so the pane must exist before the first
        // set_preferred_size call.
        _scroll_pane = new JScrollPane(this, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        
        // Controls
        {
            _controls.add(_record_keyframe_button);
            _record_keyframe_button.setAlignmentX(JButton.CENTER_ALIGNMENT);

            _controls.add(_overwrite_keyframe_button);
            _overwrite_keyframe_button.setAlignmentX(JButton.CENTER_ALIGNMENT);
            
            _controls.add(_clear_button);
            _clear_button.setAlignmentX(JButton.CENTER_ALIGNMENT);
            
            _controls.add(_delete_keyframe_button);
            _delete_keyframe_button.setAlignmentX(JButton.CENTER_ALIGNMENT);
            
            
            _clear_button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    clear();
                }
            });
            
            _delete_keyframe_button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    delete_selected();
                }
            });
            
            _record_keyframe_button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A callback must be set through set_callback before any of these buttons is
                    // pressed.
                    insert_frame(_callback.record_view());
                }
            });

            _overwrite_keyframe_button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    overwrite_selected();
                }
            });
            _overwrite_keyframe_button.setEnabled(false);

            // Degree
            Box degBox = Box.createHorizontalBox();
            degBox.add(new JLabel("Degree: "));
            degBox.add(_degree_input);
            _controls.add(degBox);
            degBox.setAlignmentX(JButton.CENTER_ALIGNMENT);
            
            _degree_input.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {

                    // Remove the BSpline interpolators.
                    _y_interpolator = null;
                    // Cached splines depend on the degree. paintComponent and get_interpolator
                    // rebuild them.
                    _frame_interpolator = null;
                    
                    // Recalculate degree
                    _degree = ((Number)_degree_input.getValue()).intValue();
                    
                    // Prompt a redraw and Recalculate the interpolator.
                    repaint();
                }
                
            });
            
            // Use the value of the UI for the degree
            _degree = ((Number)_degree_input.getValue()).intValue();
            

            // Multiplicity
            Box muBox = Box.createHorizontalBox();
            muBox.add(new JLabel("Multiplicity: "));
            muBox.add(_mult_input);
            _controls.add(muBox);
            muBox.setAlignmentX(JButton.CENTER_ALIGNMENT);

            _mult_input.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    // Ignored with no selection. select() holds _selected_index at -1 while it
                    // loads this spinner, so that setValue does not write back into a keyframe.
                    if(_selected_index < 0)
                        return;

                    int mu = ((Number)_mult_input.getValue()).intValue();
                    _keyframes.get(_selected_index).set_multiplicity(mu);

                    // Remove the BSpline interpolators.
                    _y_interpolator = null;
                    _frame_interpolator = null;

                    // Prompt a redraw and recalculate the interpolator.
                    repaint();
                }

            });

            // Use the value of the UI for the degree
            _degree = ((Number)_degree_input.getValue()).intValue();
            
            
            
            // Weight
            if(EditableNurbsPoint.class.isAssignableFrom(_frame_class)){
                Box weightBox = Box.createHorizontalBox();
                weightBox.add(new JLabel("Weight: "));
                weightBox.add(_weight_input);
                _controls.add(weightBox);
                weightBox.setAlignmentX(JButton.CENTER_ALIGNMENT);
                
                _weight_input.addChangeListener(new ChangeListener() {

                    @Override
                    public void stateChanged(ChangeEvent e) {
                        if(_selected_index < 0)
                            return;
                        
                        set_weight(_selected_index, ((Number)_weight_input.getValue()).doubleValue());
                        // Prompt a redraw of the lines.
                        repaint();
                    }
                    
                });
                
                _weight_input.setEnabled(false);
            }
            

            
            
            // Glue, to eat up space.
            for (int i = 0; i < 100; i++){
                _controls.add(Box.createGlue());
            }
        }
        
        
        
        
        
        // Listen for mouse events. Use a single listener for all mouse events.
        MouseAdapter mouse_listener = new MouseAdapter(){

            @Override
            public void mousePressed(MouseEvent e) {

                // If not enabled, we don't handle events.
                if(!isEnabled() && _disable_toatlly)
                    return;
                
                int mod = e.getModifiersEx();
                boolean shift = (mod & MouseEvent.SHIFT_DOWN_MASK) != 0;
                boolean ctrl = (mod & MouseEvent.CTRL_DOWN_MASK) != 0;


                //
                // Button 1 - Select and move.
                //
                if((mod & MouseEvent.BUTTON1_DOWN_MASK) != 0){

                    // Above the play bar?
                    if(e.getY() < _play_bar_divider_y()){

                        // Select the point and move the camera view to it.
                        select(e.getX(), e.getY(), !ctrl);

                        // Move the point on the Y axis.
                        if(shift || y_handle_selected)
                            move_selected(e.getX(), e.getY(), false);

                        repaint();
                    }else{
                        show_interpolated_frame(x_to_t(e.getX()));
                    }

                    //
                    // Button 3 - Select and shift.
                    //
                }else if((mod & MouseEvent.BUTTON3_DOWN_MASK) != 0){

                    // Above the play bar?
                    if(e.getY() < _play_bar_divider_y()){

                        // Select the point and move the camera view to it.
                        select(e.getX(), e.getY(), !ctrl);

                        // Right-button moves shift this keyframe and every later one together.
                        move_selected(e.getX(), e.getY(), true);

                        repaint();
                    }else{
                        show_interpolated_frame(x_to_t(e.getX()));
                    }
                }

            }

            @Override
            public void mouseDragged(MouseEvent e) {

                // If not enabled, we don't handle events.
                if(!isEnabled() && _disable_toatlly)
                    return;

                int mod = e.getModifiersEx();
                boolean shift = (mod & MouseEvent.SHIFT_DOWN_MASK) != 0;

                //
                // Button 1 - Select and move.
                //
                if((mod & MouseEvent.BUTTON1_DOWN_MASK) != 0){

                    // Above the play bar?
                    if(e.getY() < _play_bar_divider_y()){

                        // Move the point on the Y axis.
                        if(shift || y_handle_selected){
                            move_selected(e.getX(), e.getY(), false);
                            repaint();
                        }
                    }else{
                        show_interpolated_frame(x_to_t(e.getX()));
                    }

                    //
                    // Button 3 - Select and shift.
                    //
                }else if((mod & MouseEvent.BUTTON3_DOWN_MASK) != 0){

                    // Above the play bar?
                    if(e.getY() < _play_bar_divider_y()){
                        move_selected(e.getX(), e.getY(), true);
                        repaint();
                    }else{
                        show_interpolated_frame(x_to_t(e.getX()));
                    }
                }

            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {

                // If not enabled, we don't handle events.
                if(!isEnabled() && _disable_toatlly)
                    return;

                int wheel_rotation = e.getWheelRotation();

                // Time under the cursor, taken before the zoom changes so that the scroll below
                // can keep it fixed.
                double visibleT = x_to_t(e.getX());

                // Each wheel step scales zoom by 1.1. For example, a rotation of -1 takes 30 to
                // 33, and +1 takes it to about 27.3.
                _zoom = _zoom * Math.pow(1.1, -wheel_rotation);

                final double _min_zoom = 0.001;
                final double _max_zoom = 1000;
                if(_zoom < _min_zoom)
                    _zoom = _min_zoom;
                if(_zoom > _max_zoom)
                    _zoom = _max_zoom;


                int width = getVisibleRect().width;
                int spx = e.getX() - getVisibleRect().x;

                // Resize before scrolling so that the new width exists to scroll into.
                set_preferred_size();

                // Keep the time under the mouse at the same screen position.
                Rectangle aRect = new Rectangle((int)t_to_x(visibleT) - spx, 0, width, getHeight());
                scrollRectToVisible(aRect);

                repaint();
            }
        };
        this.addMouseListener(mouse_listener);
        this.addMouseMotionListener(mouse_listener);
        this.addMouseWheelListener(mouse_listener);
        
        
        
        
        // Set the preferred size.
        set_preferred_size();
        
        
        
    }

    // Deletes the selected keyframe.
    protected void delete_selected(){
        if(_selected_index < 0)
            return;
        
        _keyframes.remove(_selected_index);
        _ys.remove(_selected_index);
        
        // If the first index was deleted, we need to offset all points to keep the first point at t=0.
        if(_selected_index == 0 && _keyframes.size() > 0){
            shift_t(0, -_keyframes.get(0).get_t());
        }
        
        // The callback gets the index the frame had before removal.
        _callback.frame_deleted(_selected_index);
        
        
        // Reselect the old index.
        if(_selected_index < _keyframes.size()){
            this.select(_selected_index);
        }else{
            this.select(_keyframes.size() - 1);
        }
        
        
        data_changed();
        
        repaint();
    }
    

    /**
     * Shows the interpolated keframe at the current t value. 
     */
    protected void show_interpolated_frame(double t){

        // If there are fewer than two keyframes, do nothing.
        if(_keyframes.size() < 2)
            return;

        // Cap t min and max.
        t = Math.max(t, _keyframes.get(0).get_t());
        t = Math.min(t, _keyframes.get(_keyframes.size() - 1).get_t());

        // Set the view to this interpolated time.
        Frame f = get_interpolator().interpolate(t);
        _callback.set_view(f);
    }

    /**
     * Applies a drag at screen (x, y) to the selected keyframe. It edits the y value if the y
     * handle is selected, and the time otherwise. With shift true, all later keyframes move by the
     * same amount.
     */
    protected void move_selected(int x, int y, boolean shift){

        // If no selected index, do nothing
        if(_selected_index < 0)
            return;

        // Y axis movement?
        if(y_handle_selected){

            // Set the Y value.
            double yf = y_from_screen(y);

            // Min and max
            if(yf < 0)
                yf = 0;
            if(yf > 1)
                yf = 1;

            _ys.set(_selected_index, yf);

            // The interpolator's y values have changed, so null the interpolator.
            _y_interpolator = null;

        }else{


            // If not enabled, no model changes can take place.
            if(!isEnabled())
                return;


            // Can't move the first index on the time axis.
            if(_selected_index == 0)
                return;

            double tNew = x_to_t(x);
            
            // Minimum point is 0.
            if(_selected_index == 0){
                if(tNew < 0)
                    tNew = 0;
                
            // Minimum of all other points is previous point.
            }else{
                // Keeps the keyframe strictly after its predecessor, so t order holds.
                if(tNew < _keyframes.get(_selected_index - 1).get_t())
                    tNew = _keyframes.get(_selected_index - 1).get_t() + _epsilon;
            }
            
            
            // Max of all except last index is the next point, unless we are shifting - then the max is infinite.
            if(_selected_index < _keyframes.size() - 1 && !shift)
                if(_keyframes.get(_selected_index + 1).get_t() < tNew)
                    tNew = _keyframes.get(_selected_index + 1).get_t() - _epsilon;


            // Shift or single move.
            if(shift){
                // dt comes from the clamped time. shift_t moves this keyframe and every later one
                // by it.
                double dt = tNew - _keyframes.get(_selected_index).get_t();
                shift_t(_selected_index, dt);
            }else{

                // Set the point
                _keyframes.get(_selected_index).set_t(tNew);

                // If we are the last index and we moved to the right, we might need to increase the width of the component.
                if(_selected_index == _keyframes.size() - 1)
                    set_preferred_size();
            }

            data_changed();
        }

        // Prompt a redraw.
        repaint();
    }


    /**
     * Selects the keyframe at index i, or nothing if i is negative.
     * @param i
     */
    protected void select(int i){
        // Cleared first so that the spinner listeners, which return on a negative index, do not
        // write into a keyframe while the spinners are loaded with index i's values.
        _selected_index = -1;
        if(i >= 0){
            _weight_input.setValue(get_weight(i));
            _mult_input.setValue(_keyframes.get(i).get_multiplicity());
        }
        _selected_index = i;
        
        // These controls need both a selection and an enabled editor. The multiplicity spinner
        // stays on without a selection because insert_frame reads it for new keyframes.
        _overwrite_keyframe_button.setEnabled(_selected_index >= 0 && isEnabled());
        _weight_input.setEnabled(_selected_index >= 0 && isEnabled());
        _delete_keyframe_button.setEnabled(_selected_index >= 0 && isEnabled());
        _mult_input.setEnabled(isEnabled());

        if(_selected_index >= 0){
            // Scrolls so that a 100 px window centred on the keyframe is visible.
            Rectangle aRect = new Rectangle((int)t_to_x(_keyframes.get(_selected_index).get_t()) - 50, 0, 100, getHeight());
            scrollRectToVisible(aRect);
        }
    }


    /**
     * Select the clicked point at the given screen position. 
     */
    protected void select(int x, int y, boolean set_view){

        // Select the nearest keyframe.
        double minDist = 8;
        int minIndex = -1;
        for (int i = 0; i < _keyframes.size(); i++) {
            double dist = Math.abs(x - t_to_x(_keyframes.get(i).get_t()));            
            if(dist >= minDist)
                continue;

            minDist = dist;
            minIndex = i;
        }

        // Did we select an index?
        if(minIndex != -1){

            double sy = y_to_screen(_ys.get(minIndex));
            y_handle_selected = Math.abs(y - sy) < _y_handle_radius;
            
            // Move the input point to this location?
            if(set_view){
                _callback.set_view(_keyframes.get(minIndex));
            }
        }

        // Select the point even if we didn't move the camera to it.
        select(minIndex);
    }


    /**
     * Set the preferred size of the element. 
     */
    public void set_preferred_size() {
        // Width is a fixed 416 px plus the pixel span from the first to the last keyframe. For
        // example, zoom 30 with the last keyframe at t=10 gives 416+300=716.
        int height = 150;
        int width = 416 + (_keyframes.size() <= 1 ? 0 : (int)(t_to_x(_keyframes.get(_keyframes.size() - 1).get_t()) - t_to_x(_keyframes.get(0).get_t())));
        setPreferredSize(new Dimension(width, height));
        
        JScrollBar horizontalScrollBar = _scroll_pane.getHorizontalScrollBar();
        int scrollBarHeight = horizontalScrollBar == null ? 10 : horizontalScrollBar.getHeight();
        // The viewport is at most 300 px wide. Its height adds the scroll bar height (10 px when
        // there is no bar) plus 3.
        _scroll_pane.setPreferredSize(new Dimension(Math.min(width, 300), 3 + (height + scrollBarHeight)));
        _scroll_pane.revalidate();
        revalidate();
        
    }

    
    @Override
    protected void paintComponent(Graphics g) {
        
        if(g instanceof Graphics2D){
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        
        
        // Fill the background.
        if(isEnabled()){
            g.setColor(Color.white);
        }else{
            g.setColor(Color.gray);
        }
        g.fillRect(0, 0, getWidth(), getHeight());
        // Drawing is limited to the clip region, so only the visible x range is walked below.
        Rectangle bounds = g.getClipBounds();
        g.setColor(Color.black);
        
        
        // Play bar divider
        int divY = _play_bar_divider_y();
        int minX = bounds.x;
        int maxX = minX + bounds.width;
        g.drawLine(minX, divY, maxX, divY);
        
        
        
        // Draw the y handles
        for (int i = 0; i < _keyframes.size(); i++) {
            
            // Get the x value of the t and draw the vertical line. 
            // Only draw if on screen.
            int x = (int)t_to_x(_keyframes.get(i).get_t());
            // Keyframes are in t order, so the loop skips those left of the clip and stops at the
            // first one right of it. The radius margin keeps partly visible handles.
            if(x < minX - _y_handle_radius)
                continue;
            if(x > maxX + _y_handle_radius)
                break;            
            if(i == _selected_index){
                g.setColor(Color.green);
            }else{
                g.setColor(Color.black);
            }
            g.drawLine(x, 0, x, divY);
            
            // Get the screen y value of the handle and draw the handle oval.
            int y = (int)y_to_screen(_ys.get(i));
            if(i== _selected_index && y_handle_selected){
                g.setColor(Color.red);
            }
            
            g.fillOval(x - _y_handle_radius, y - _y_handle_radius, _y_handle_radius*2 + 1, _y_handle_radius*2 + 1);
        }
        
        double minT = x_to_t(minX);
        double maxT = x_to_t(maxX);
        // T labels. The next label starts after the end of the previous one.
        int label_end_x;
        // Labels sit at whole seconds. The next label is the first whole second right of the
        // previous label's text, so labels do not overlap when zoomed out.
        for (int t = (int)Math.ceil(minT); t < maxT; t = (int)Math.ceil(x_to_t(label_end_x))) {
            
            String label = t + "s";
            g.setColor(Color.blue);
            int x = (int)t_to_x(t);
            
            int y = (divY + getHeight()) / 2;
            int padding = 3;
            g.drawLine(x, divY, x, y); // Max height for the t lines.
            g.drawString(label, x + padding, y);
            
            label_end_x = (int)(x + (g.getFontMetrics().getStringBounds(label, g).getWidth() + padding));
        }
        
        
        
        // The curve needs at least two keyframes.
        if(_keyframes.size() < 2)
            return;
        
        // Create the interpolator if necessary
        if(_y_interpolator == null){
            ArrayList<DataPoint1D> points = new ArrayList<DataPoint1D>(_keyframes.size());
            for (int i = 0; i < _keyframes.size(); i++) {
                // Each y value becomes a 1D point at its keyframe's time, with the same weight and
                // multiplicity as that keyframe.
                DataPoint1D np = new DataPoint1D(_ys.get(i), _keyframes.get(i).get_t(), get_weight(i));
                np.set_multiplicity(_keyframes.get(i).get_multiplicity());
                points.add(np);
            }
            _y_interpolator = new SymmetricBSplineInterpolator<DataPoint1D>(points, _degree, DataPoint1D.class);
        }
        
        // Draw the interpolation line. Draw from each previous point to each new point.
        DataPoint1D last = null;
        g.setColor(Color.black);
        // Draws one line segment per pixel column, only between the spline's t_min and t_max.
        for (int x = minX; x < maxX; x++) {
            double t = x_to_t(x);
            
            if(t < _y_interpolator.t_min()){
                continue;
            }
            if(t > _y_interpolator.t_max()){
                break;
            }
            
            DataPoint1D next = _y_interpolator.interpolate(t);
            if(last != null)
                g.drawLine(x - 1, (int)Math.round(y_to_screen(last.get_y())), x, (int)Math.round(y_to_screen(next.get_y())));
            last = next;
        }

    }


    /**
     * Non-NURBS frame types report weight 1.0, and set_weight leaves them unchanged.
     */
    private double get_weight(int i){
        if(EditableNurbsPoint.class.isAssignableFrom(_frame_class)){
            return ((EditableNurbsPoint)_keyframes.get(i)).get_weight();
        }
        return 1.0;
    }
    
    private void set_weight(int i, double w){
        if(EditableNurbsPoint.class.isAssignableFrom(_frame_class)){
            ((EditableNurbsPoint)_keyframes.get(i)).set_weight(w);
            // The interpolator needs to be recalculated.
            _y_interpolator = null;
            _frame_interpolator = null;
        }
    }
    
    
    
    
    /**
     * Maps y in [0,1] between the handle radius and the divider minus the radius, so handles at 0
     * and 1 stay above the divider. For example, height 150 gives divider 100, and y=0.5 maps to
     * 8+0.5*84=50.
     */
    public double y_to_screen(double y){
        return y * (_play_bar_divider_y() - 2*_y_handle_radius) + _y_handle_radius;
    }
    
    public double y_from_screen(int yi){
        return (double)(yi - _y_handle_radius) / (double)(_play_bar_divider_y() - 2*_y_handle_radius);
    }
    
    /**
     * The 8 px left margin keeps the handle at t=0 on screen. For example, zoom 30 and t=2 give
     * x=68. x_to_t is the inverse, apart from integer pixels.
     */
    public double t_to_x(double t){
        return _y_handle_radius + 0 + t * _zoom;
    }
    
    public double x_to_t(int xi){
        return (xi - _y_handle_radius - 0)/_zoom;
    }
    
    public int _play_bar_divider_y(){
        return getHeight() - _play_bar_height;
    }


    /**
     * Inserts f one second after the selected keyframe, or after the last one with no selection,
     * and pushes all later keyframes back by one second. The very first keyframe goes at t=0 with
     * y 0.
     */
    protected void insert_frame(Frame f) {
        
        _y_interpolator = null;
        _frame_interpolator = null;

        // Set multiplicity on the new point to match the current multiplicity on the index.
        f.set_multiplicity(((Number)_mult_input.getValue()).intValue());
        
        // Special case - no points. Set value to 0 and time to 0. Return.
        if(_selected_index == -1){
            
            if(_keyframes.size() == 0){
                f.set_t(0);
                _keyframes.add(f);
                _ys.add(0.0);
                select(0);
                
                _callback.frame_inserted(0);
                
                repaint();
                set_preferred_size();
                return;
            }
            // With no selection, insertion goes after the last keyframe.
            _selected_index = _keyframes.size() - 1;
        }
        
        
        double lastY = _ys.get(_selected_index);
        double newY;

        
        //
        // Last index - use whichever of 0 or 1 is farther from the last value.
        //
        if(_selected_index == _ys.size() - 1){
            // After the last keyframe, y goes to whichever end is farther from the previous y. For
            // example, 0.3 gives 1.
            newY = lastY > 0.5 ? 0 : 1;
        }else{
            
            
            //
            // Middle index. Take the farthest of halfway between points, 
            // midpoint of the last and this point, or midpoint of the next and this point.
            //
            double nextY = _ys.get(_selected_index + 1);
            // dist0 and dist1 are the room below and above both neighbours, and distMid is half
            // their gap; y goes into the largest space, and ties fall to the midpoint. For
            // example, neighbours 0.2 and 0.4 give dist0 0.2, dist1 0.6 and distMid 0.1, so y=1.
            double dist0 = Math.min(lastY, nextY);
            double dist1 = 1 - Math.max(lastY, nextY);
            double distMid = Math.abs(lastY - nextY) / 2;
            if(dist0 > dist1 && dist0 > distMid){
                newY = 0;
            }else if(dist1 > dist0 && dist1 > distMid){
                newY = 1;
            }else{
                newY = (lastY + nextY)/2;
            }
                
        }


        // Set the new t to the last point time plus 1 second. 
        // New points are inserted directly after the last selected point, unless there is no selected index.
        double dt = 1;
        f.set_t(_keyframes.get(_selected_index).get_t() + dt);
        
        // Inserting at the same index in both lists keeps them parallel.
        _selected_index++;
        _ys.add(_selected_index, newY);
        _keyframes.add(_selected_index, f);
        
        // Shift all subsequent points by dt.
        // This keeps their spacing and makes room for the new point.
        shift_t(_selected_index + 1, dt);

        _callback.frame_inserted(_selected_index);
        
        set_preferred_size();
        select(_selected_index);
        repaint();
        
    }


    /**
     * Adds dt to the time of keyframe i and every later one, then drops both splines.
     */
    private void shift_t(int i, double dt) {
        
        for (; i < _keyframes.size(); i++) {
            Frame f = _keyframes.get(i);
            f.set_t(f.get_t() + dt);
        }

        // The interpolator needs to be recalculated.
        _y_interpolator = null;
        _frame_interpolator = null;
        
        set_preferred_size();
    }


    /**
     * Returns components to be placed in controls. 
     */
    public Box get_controls() {
        return _controls;
    }


    /**
     * This keeps the current t, but *overwrites* the frame.
     */
    public void overwrite_selected() {
        
        // If nothing is selected, do nothing.
        if(_selected_index < 0)
            return;
        
        // Save the old t and weight.
        double oldT = _keyframes.get(_selected_index).get_t();
        double oldW = get_weight(_selected_index);
        int oldMult = _keyframes.get(_selected_index).get_multiplicity();
        
        // Record the frame.
        Frame f = _callback.record_view();
        
        // Restore the time and multiplicity.
        f.set_t(oldT);
        f.set_multiplicity(oldMult);
        
        // Replace the frame.
        _keyframes.set(_selected_index, f);
        
        
        // Notify the callback
        _callback.frame_overwritten(_selected_index);
        
        // Restore weight
        set_weight(_selected_index, oldW);
        
        // Re-render
        repaint();
        _y_interpolator = null;
        _frame_interpolator = null;
        
    }



    /**
     * Returns the JScrollPane wrapping this element.
     */
    public JScrollPane get_scroll_pane() {
        return _scroll_pane;
    }


    /**
     * Returns the list itself. Changing it does not update _ys or the cached interpolators; call
     * data_changed after edits.
     */
    public List<Frame> get_keyframes(){
        return _keyframes;
    }



    public KeyframeTimelineEditorCallback<Frame> get_callback() {
        return _callback;
    }



    public void set_callback(KeyframeTimelineEditorCallback<Frame> cb) {
        this._callback = cb;
    }



    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        
        _record_keyframe_button.setEnabled(enabled);
        _overwrite_keyframe_button.setEnabled(enabled && _selected_index >= 0);
        _degree_input.setEnabled(enabled);
        _weight_input.setEnabled(enabled && _selected_index >= 0);
        _mult_input.setEnabled(enabled);
        _clear_button.setEnabled(enabled);
        _delete_keyframe_button.setEnabled(enabled && _selected_index >= 0);
    }



    /**
     * Built from the current keyframes on first use and cached until a change sets it to null.
     */
    public SymmetricBSplineInterpolator<Frame> get_interpolator() {
        if(_frame_interpolator == null)
            _frame_interpolator = new SymmetricBSplineInterpolator<Frame>(_keyframes, _degree, _frame_class);
        return _frame_interpolator;
    }



    public void clear() {
        // The selection is cleared before the lists are emptied, so no index points past the end.
        select(-1);
        _keyframes.clear();
        _ys.clear();
        _frame_interpolator = null;
        _y_interpolator = null;
        _callback.cleared();
        set_preferred_size();
        repaint();
        
    }



    /**
     * Call this after changing keyframe data directly so that both splines are rebuilt.
     */
    public void data_changed() {
        // Remove the interpolators.
        _frame_interpolator = null;
        _y_interpolator = null;
    }



    public boolean is_disable_toatlly() {
        return _disable_toatlly;
    }



    public void set_disable_toatlly(boolean _disable_toatlly) {
        this._disable_toatlly = _disable_toatlly;
    }




}
