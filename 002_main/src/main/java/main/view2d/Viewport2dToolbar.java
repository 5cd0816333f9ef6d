/*
 * Builds the toolbar of one 2D viewport: one toggle button per tool mode in a shared button group,
 * the crosshair switch, a zoom spinner and the slice field passed in. A mode button asks the view
 * factory to switch the interaction listener of all 2D views. The toolbar observes the factory and
 * selects the button of the new listener, so the selection also follows switches made from other
 * toolbars. The spinner writes its value into the viewport's zoom option.
 */
package main.view2d;

import gui.MyToolbar;

import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import main.MasterControl;
import main.ViewFactory;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.CrossHairRenderer;

import settings.Settings;

/**
 * Toolbar of a 2D viewport: the tool modes (seeds, draw, erase, translate segment, bounding box;
 * they switch all views through the ViewFactory), the crosshair switch, the zoom and the slice
 * number field.
 */
public class Viewport2dToolbar extends MyToolbar implements YObserverWantsAWTThread {

	/** Mirrors the option Viewport2d.OPT_ZOOM of the viewport. */
	public final JSpinner _zoom_spinner;

	private final ButtonGroup _mode_group = new ButtonGroup();
	/**
	 * Maps each mode listener to its button, so update can find the button from the listener
	 * carried in the message.
	 */
	private final HashMap<V2dInteractionListener, JToggleButton> _mode_buttons =
		new HashMap<V2dInteractionListener, JToggleButton>();

	public Viewport2dToolbar( final Viewport2d v2d, JFormattedTextField slice_field, int view_mode ) {
		// Only the button of the listener active at construction starts selected.
		V2dInteractionListener active = v2d.get_model().getActiveInteractionListener();
		add_mode( Viewport2d._seed_listener, "mode_xyz",
				"Set seed (click), add or remove seeds (shift-click)", active );
		add_mode( Viewport2d._draw_seg_listener, "mode_draw", "Draw the selection with the brush", active );
		add_mode( Viewport2d._erase_seg_listener, "mode_clear", "Erase the selection with the brush", active );
		add_mode( Viewport2d._translate_seg_listener, "mode_trans", "Move the selection", active );
		add_mode( Viewport2d._bbox_listener, "mode_bbox", "Edit the segmentation bounding box", active );
		addSeparator();
		add_bool_option_toggle_button( CrossHairRenderer.class, CrossHairRenderer.OPT_VISIBLE,
				new ImageIcon( "resources/gfx/crosshair.png" ) );
		addSeparator();

		// Starts at the current zoom option, with a minimum of 1.0, no maximum and a step of 0.25;
		// from 1.0, two up-clicks give 1.50.
		_zoom_spinner = new JSpinner( new SpinnerNumberModel(
				Settings.get_double_option( v2d, Viewport2d.OPT_ZOOM ), Double.valueOf( 1.0 ), null,
				Double.valueOf( 0.25 ) ) );
		_zoom_spinner.setEditor( new JSpinner.NumberEditor( _zoom_spinner, "0.00" ) );
		_zoom_spinner.setToolTipText( "Zoom" );
		// Capping the size at the preferred size stops the spinner from growing to fill the
		// toolbar.
		_zoom_spinner.setMaximumSize( _zoom_spinner.getPreferredSize() );
		_zoom_spinner.addChangeListener( new ChangeListener() {
			public void stateChanged( ChangeEvent e ) {
				Settings.set_double_option( v2d, Viewport2d.OPT_ZOOM,
						( (Number)_zoom_spinner.getValue() ).doubleValue() );
			}
		} );
		add( new JLabel( " zoom " ) );
		add( _zoom_spinner );

		slice_field.setToolTipText( Viewport2d.VIEWMODE_STR[view_mode] + " slice" );
		slice_field.setMaximumSize( slice_field.getPreferredSize() );
		add( new JLabel( " slice " ) );
		add( slice_field );

		// Registers for all view factory messages; update ignores every type except the listener
		// change.
		MasterControl.get_view_factory().addObserver( this, "Viewport2dToolbar()" );
	}

	private void add_mode( final V2dInteractionListener l, String icon, String tooltip,
			V2dInteractionListener active ) {
		AbstractAction aa = new AbstractAction( null,
				new ImageIcon( "resources/gfx/" + icon + ".png" ) ) {
			public void actionPerformed( ActionEvent e ) {
				// Switches every 2D view, not only this one; the button selection is settled later
				// in update.
				MasterControl.get_view_factory().set_interaction_listener2d( l );
			}
		};
		_mode_buttons.put( l, add_toggle_button( aa, tooltip, l == active, _mode_group ) );
	}

	@Override
	public void setEnabled( boolean flag ) {
		super.setEnabled( flag );
		_zoom_spinner.setEnabled( flag );
	}

	/** Selects the button of the mode the views were switched to (none for other modes). */
	public void update( YObservable o, Message m ) {
		if( m._type != ViewFactory.M_V2D_INTERACTIONLISTENER_CHANGED ) return;
		// A listener with no button here, such as another mode, clears the group so no button
		// stays selected.
		JToggleButton jtb = _mode_buttons.get( m._obj );
		if( jtb != null ) jtb.setSelected( true );
		else _mode_group.clearSelection();
	}
}
