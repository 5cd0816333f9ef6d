/*
 * A combo box here mirrors the SurfaceStorage list, and a Preview renderer draws the chosen
 * surface. Storage and image stack messages keep the combo entries in step through update, while
 * _updating stops those programmatic selection changes from opening the preview. A preview appears
 * only when the user picks an item, and hide() turns it off again.
 */
package main.seggen.dm.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.vecmath.Color3f;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.SurfaceAndMetadata;
import main.seggen.dm.surface.SurfaceStorage;
import main.view3d.Viewport3d;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.Renderer3d;

/**
 * Choice of one of the surfaces in the SurfaceStorage. Choosing a surface shows it as a yellow
 * preview in 3d until hide() is called.
 */
@SuppressWarnings("serial")
public class SurfaceSelector extends GMPanel implements YObserverWantsAWTThread {

	private final DefaultComboBoxModel<SurfaceAndMetadata> _model = new DefaultComboBoxModel<SurfaceAndMetadata>();
	private final JComboBox<SurfaceAndMetadata> _jcb = new JComboBox<SurfaceAndMetadata>(_model);
	private final Preview _preview;
	/** Set while the list follows the storage, so those selection changes show no preview */
	private boolean _updating = false;

	/**
	 * Shows the selected surface.
	 */
	private class Preview extends Renderer3d {
		private BranchGroup _shape_bg;

		public Preview(Viewport3d v3d, int scene_id) {
			super(v3d, scene_id);
		}

		@Override
		public void create_scene() {
			// The old shape is detached first, so at most one surface is ever drawn.
			if (_shape_bg != null)
				_shape_bg.detach();
			_shape_bg = null;
			DMSurface dms = getSelectedSurface();
			if (dms == null)
				return;
			// create_shape returns null for a surface without triangles; the preview then stays
			// empty.
			Shape3D shape = SurfaceListRenderer.create_shape(dms, new Color3f(1f, 1f, 0f));
			if (shape == null)
				return;
			_shape_bg = new BranchGroup();
			_shape_bg.setCapability(BranchGroup.ALLOW_DETACH);
			_shape_bg.addChild(shape);
			_bg.addChild(_shape_bg);
		}

		@Override
		public void update(YObservable sender, Message m) {
		}
	}

	public SurfaceSelector() {
		for (SurfaceAndMetadata samd : SurfaceStorage.getInstance().getSurfacesAndMetadata())
			_model.addElement(samd);
		// The combo starts with no selection, so nothing is previewed until the user chooses a
		// surface.
		_jcb.setSelectedIndex(-1);
		_preview = new Preview(MasterControl.get_v3d(), 1);
		_preview.set_visible(false);

		_jcb.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only newly selected items that the user picked open the preview; deselection
				// events are ignored.
				if (e.getStateChange() == ItemEvent.SELECTED && !_updating)
					show_preview();
			}
		});
		SurfaceStorage.getInstance().addObserver(this, "SurfaceSelector()");
		MasterControl.get_is().addObserver(this, "SurfaceSelector()");

		add("jcb", _jcb);
		set_layout("<table><tr><td fill='horizontal'>::jcb::</td></tr></table>");
	}

	public boolean isSelectionAvailable() {
		return _jcb.getSelectedItem() != null;
	}

	/**
	 * Null when nothing is selected.
	 */
	public DMSurface getSelectedSurface() {
		SurfaceAndMetadata samd = (SurfaceAndMetadata)_jcb.getSelectedItem();
		return samd == null ? null : samd.surface;
	}

	/**
	 * Hides the 3d preview (not the selector itself).
	 */
	@Override
	public void hide() {
		_preview.set_visible(false);
	}

	private void show_preview() {
		_preview.create_scene();
		_preview.set_visible(true);
	}

	@Override
	public void update(YObservable sender, Message m) {
		// The flag covers the whole update, because model changes can fire selection events.
		_updating = true;
		if (m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_LOADING_START) {
			_model.removeAllElements();
			hide();
		} else if (m._type == SurfaceStorage.M_ADD_SURFACE) {
			_model.addElement((SurfaceAndMetadata)m._obj);
			// DefaultComboBoxModel selects the first element added to an empty model. Resetting to
			// -1 here keeps the selection empty.
			if (_model.getSize() == 1)
				_jcb.setSelectedIndex(-1);
		} else if (m._type == SurfaceStorage.M_DEL_SURFACE) {
			// This is checked before the removal, since removing the element changes the selected
			// item.
			boolean selected = m._obj == _jcb.getSelectedItem();
			_model.removeElement(m._obj);
			if (selected)
				hide();
		} else if (m._type == SurfaceStorage.M_EDIT_SURFACE) {
			// A repaint makes edited metadata show in the list.
			_jcb.repaint();
		} else if ((m._type == SurfaceStorage.M_RESET_SURFACE || m._type == SurfaceStorage.M_TRANSFORMED_SURFACE)
				&& m._obj == _jcb.getSelectedItem() && _preview.is_visible()) {
			// The preview is rebuilt only when the changed surface is the selected one and its
			// preview is visible.
			_preview.create_scene();
		}
		_updating = false;
	}
}
