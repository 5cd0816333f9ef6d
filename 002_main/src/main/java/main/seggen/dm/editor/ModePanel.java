/*
 * Offers toggle buttons that switch the canvas between an orbit mode and four painting modes. Each
 * mode is backed by an AbstractMode listener that is enabled while that mode is current. All state
 * is static and shared: the buttons, the mode-button list, the radius spinner, the current mode
 * and the mode-to-listener map. Building a new panel therefore first deselects the buttons and
 * disables the old listener, then rebuilds the map for the new canvas. Pressing a button deselects
 * the others through activate and calls change_mode_to, and releasing it falls back to orbit.
 */
package main.seggen.dm.editor;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

import main.seggen.dm.editor.mousemodes.AbstractMode;
import main.seggen.dm.editor.mousemodes.OrbitMode;
import main.seggen.dm.editor.mousemodes.PaintMode;

public class ModePanel extends GMPanel {
	
	public enum ModeEnum {
		ORBITMODE,
		PAINTMODE,
		ERASEMODE,
		SELECTMODE,
		DESELECTMODE
	}
	

	public static JToggleButton _jb_paint = new JToggleButton(new ImageIcon("resources/gfx/mode_draw.png"));
	public static JToggleButton _jb_erase = new JToggleButton(new ImageIcon("resources/gfx/mode_clear.png"));
	
	public static JToggleButton _jb_select = new JToggleButton(new ImageIcon("resources/gfx/mode_xyz.png"));
	public static JToggleButton _jb_deselect = new JToggleButton(new ImageIcon("resources/gfx/model_reset.png"));
	/**
	 * Every button passed to prepare_button is appended here, and activate and create_actions
	 * iterate over this list.
	 */
	public static ArrayList<JToggleButton> _mouse_modes = new ArrayList<JToggleButton>();
	
	private static SpinnerNumberModel radius_model = new SpinnerNumberModel(0, 0, 5, 1); 
	
	public static JSpinner _radius = new JSpinner(radius_model);
	
	/**
	 * Null until the first ModePanel is built; after that it is set to one of the keys of
	 * hash_listener.
	 */
	public static ModeEnum _current_mode;
	
	/**
	 * Maps each mode to the listener that handles the canvas's mouse while that mode is current.
	 * It is filled only in the constructor, so change_mode_to relies on a panel having been built
	 * first.
	 */
	private static HashMap<ModeEnum,AbstractMode> hash_listener;
	

    protected void prepare_button(JToggleButton jb, String tool_tip) {
        jb.setText(null);
        jb.setMargin(new Insets(0,0,0,0));
        jb.setToolTipText(tool_tip);
        _mouse_modes.add(jb);
    }
    
    public ModePanel(DMCanvas canvas) {
    	
    	// A previous panel exists. Deselecting all buttons may send DESELECTED events that switch
    	// back to orbit through the old map. The listener of whatever mode is then current is
    	// disabled, so it stops acting on the previous canvas.
    	if(ModePanel.hash_listener != null) {
    		activate(null);
    		ModePanel.hash_listener.get(ModePanel._current_mode).disable();
    	}
    	ModePanel.hash_listener = new HashMap<ModeEnum,AbstractMode>();
		ModePanel.hash_listener.put(ModeEnum.ORBITMODE, new OrbitMode(canvas));
    	ModePanel.hash_listener.put(ModeEnum.PAINTMODE, new PaintMode(canvas, PaintMode.ADD_LABELS));
    	ModePanel.hash_listener.put(ModeEnum.ERASEMODE, new PaintMode(canvas, PaintMode.REM_LABELS));
    	ModePanel.hash_listener.put(ModeEnum.SELECTMODE, new PaintMode(canvas, PaintMode.ADD_SELECT));
    	ModePanel.hash_listener.put(ModeEnum.DESELECTMODE, new PaintMode(canvas, PaintMode.REM_SELECT));
    	
    	// The panel starts in orbit mode with its listener enabled and no mode button selected.
    	ModePanel._current_mode = ModeEnum.ORBITMODE;
		
		ModePanel.hash_listener.get(ModeEnum.ORBITMODE).enable();
    	
    	prepare_button(_jb_paint,"Paint Mode");
        prepare_button(_jb_erase,"Erase Mode");
        prepare_button(_jb_select,"Select Mode");
        prepare_button(_jb_deselect,"Deselect Mode");
        
        // A new spinner with range 0 to 5, step 1 and start value 0 replaces the shared one each
        // time a panel is built. The local model shadows the static field of the same name. Panels
        // already returned by get_radius_panel keep whichever spinner was current when they were
        // made.
        SpinnerNumberModel radius_model = new SpinnerNumberModel(0, 0, 5, 1);
        _radius = new JSpinner(radius_model);
        
        create_actions();
        
    	load_layout();
    	
    }
    
    /**
     * Listeners whose class is declared inside ModePanel are the anonymous handlers below, added
     * by an earlier construction. Removing them first keeps each button at one such handler
     * however many panels are built.
     */
    private void create_actions() {
    	for(JToggleButton jb : _mouse_modes)
    		for(ItemListener l : jb.getItemListeners())
    			if(l.getClass().getEnclosingClass() == ModePanel.class)
    				jb.removeItemListener(l);
    	_jb_paint.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent ev) {
            	// Trace with paint selected and erase pressed: erase's SELECTED handler calls
            	// activate, which unselects paint. Paint's DESELECTED handler then switches to
            	// orbit. Erase's handler continues and switches from orbit to erase, so the orbit
            	// listener is briefly enabled in between.
            	if(ev.getStateChange() == ItemEvent.SELECTED) {
            		activate(_jb_paint);
            		change_mode_to(ModeEnum.PAINTMODE);
            	}
            	else if(ev.getStateChange() == ItemEvent.DESELECTED) {
            		// Pressing the selected button again unselects it and returns the canvas to
            		// orbit.
            		change_mode_to(ModeEnum.ORBITMODE);
            	}
            }
    	});
    	
    	_jb_erase.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent ev) {
            	if(ev.getStateChange() == ItemEvent.SELECTED) {
            		activate(_jb_erase);
            		change_mode_to(ModeEnum.ERASEMODE);
            	}
            	else if(ev.getStateChange() == ItemEvent.DESELECTED) {
            		change_mode_to(ModeEnum.ORBITMODE);
            	}
            }
    	});
    	
    	_jb_select.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent ev) {
            	if(ev.getStateChange() == ItemEvent.SELECTED) {
            		activate(_jb_select);
            		change_mode_to(ModeEnum.SELECTMODE);
            	}
            	else if(ev.getStateChange() == ItemEvent.DESELECTED) {
            		change_mode_to(ModeEnum.ORBITMODE);
            	}
            }
    	});
    	
    	_jb_deselect.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent ev) {
            	if(ev.getStateChange() == ItemEvent.SELECTED) {
            		activate(_jb_deselect);
            		change_mode_to(ModeEnum.DESELECTMODE);
            	}
            	else if(ev.getStateChange() == ItemEvent.DESELECTED) {
            		change_mode_to(ModeEnum.ORBITMODE);
            	}
            }
    	});
    }
    
    
    /**
     * Unselects every mode button other than jb_pressed, and null unselects them all. A button
     * that is already unselected fires no item event, so only a previously selected one triggers
     * its DESELECTED handler.
     */
    public static void activate(JToggleButton jb_pressed) {
    	Iterator<JToggleButton> it = ModePanel._mouse_modes.iterator();
		while(it.hasNext()) {
			JToggleButton jb = it.next();
			if(!jb.equals(jb_pressed))
				jb.setSelected(false);
		}
    }
    
    private void load_layout() {

        add("paint",_jb_paint);
        add("erase",_jb_erase);
        add("select",_jb_select);
        add("deselect",_jb_deselect);

        String layout = "<table fill='horizontal' width='100%' border='0'>"
        		+ "    <tr>"
        		+ "        <td fill='horizontal' width='100%'>::paint::</td>"
        		+ "        <td fill='horizontal' width='100%'>::erase::</td>"
        		+ "        <td fill='horizontal' width='100%'>::select::</td>"
        		+ "        <td fill='horizontal' width='100%'>::deselect::</td>"
        		+ "    </tr>"
        		+ "</table>";
        
        set_layout(layout);

        this.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Mode", TitledBorder.CENTER, TitledBorder.TOP));
        
    }
    
    /**
     * Builds a new titled panel around the shared spinner that is current at the time of the call.
     */
    public GMPanel get_radius_panel() {

    	GMPanel radius_panel = new GMPanel();
    	
        radius_panel.add("radius",_radius);

        String layout = "<table fill='horizontal' width='100%' border='0'>"
        		+ "    <tr>"
        		+ "        <td fill='horizontal' width='100%'>::radius::</td>"
        		+ "    </tr>"
        		+ "</table>";
        
        radius_panel.set_layout(layout);

        radius_panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Radius", TitledBorder.CENTER, TitledBorder.TOP));
    	
    	return radius_panel;
    } 
    
    /**
     * Does nothing when mode is already current. Otherwise it disables the old listener before
     * enabling the new one, so this method never leaves the two enabled together.
     */
    public static void change_mode_to(ModeEnum mode) {
    	
    	if(mode != ModePanel._current_mode) {
    		AbstractMode current_listener = ModePanel.hash_listener.get(ModePanel._current_mode);
    		current_listener.disable();
    		System.out.println("Change Mode from " + ModePanel._current_mode.toString() + " to " + mode.toString());
    		ModePanel._current_mode = mode;
    		
    		current_listener = ModePanel.hash_listener.get(mode);
    		current_listener.enable();
    	}
    	
    }
}
