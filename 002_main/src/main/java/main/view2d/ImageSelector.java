/*
 * Keeps a slice slider and its text field in step with the 2D viewport. It observes the viewport
 * model and the image stack, and on a view-mode, active-image or stack message it resets the range
 * from the stack size along the sliced axis and shows the active image. A mouse wheel over either
 * part moves the value one step per notch.
 */
package main.view2d;

import gui.JTFSliderInt;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JTextField;

import main.ImageStack;
import main.MasterControl;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

final class ImageSelector extends JTFSliderInt 
                          implements MouseWheelListener, YObserver {
	
	private final Viewport2dModel _v2d_model;
	
	public ImageSelector (Viewport2dModel v2d_model) {
		super(1, 0, 10, 0);
		_v2d_model = v2d_model;
		_v2d_model.addObserver(this, "ImageSelector()");
		MasterControl.get_is().addObserver(this, "ImageSelector()");
		
		get_ftf().setColumns(3);
		get_ftf().setHorizontalAlignment(JTextField.RIGHT);

		get_slider().addMouseWheelListener(this);
		get_slider().setInverted(true);
		get_ftf().addMouseWheelListener(this);
	}
	
	/**
	 * called by the observer when the viewmode or the active image
	 * changes, and when the ImageStack sends M_VC_SET
	 */
	public void update() {
		ImageStack image_stack = MasterControl.get_is();
				
		int view_mode = _v2d_model.get_view_mode();
		int max;

		// Top view slices along z, side view along x, and any other mode along y; for example, a
		// stack 64 deep in z gives a top-view maximum of 63.
		if (view_mode == Viewport2d.VIEWMODE_T)
			max = image_stack.get_dim_z() - 1;
		else
		if (view_mode == Viewport2d.VIEWMODE_S)
			max = image_stack.get_dim_x() - 1;
		else
			max = image_stack.get_dim_y() - 1;

		setMaximum(max);
		setValue(_v2d_model.get_active_image());
	}

	public void mouseWheelMoved (MouseWheelEvent wheel_event) {
		// A positive rotation lowers the value. A step that would leave [_min, _max] is dropped,
		// not clamped.
		int new_value = getValue() - wheel_event.getWheelRotation();
		if (new_value >= _min && new_value <= _max)
			setValueAndFireEvent (new_value);
	}

	
	public void update (YObservable observable, Message message) {
		if (message._type == Viewport2dModel.M_NEW_VIEW_MODE)
			update();
		else
		if (message._type == ImageStack.M_VC_SET)
			update();
		else
		if (message._type == Viewport2dModel.M_NEW_ACTIVE_IMAGE)
			update();
	}
}
