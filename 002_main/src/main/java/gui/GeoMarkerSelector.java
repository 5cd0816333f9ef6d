package gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import main.ImageStack;
import main.MasterControl;

import misc.geomarker.GeoMarker;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

/**
 * A list of the geometric markers of the image stack that are instances of a given type, each
 * shown with its colour. It follows added, removed, renamed and recoloured markers and fires
 * GM_SELECTION_CHANGED when another marker gets selected.
 */
public class GeoMarkerSelector extends JPanel implements YObserverWantsAWTThread
{
	/** Property fired on a new selection; the new value is the selected GeoMarker. */
	public static String GM_SELECTION_CHANGED = "__gm__selection__changed__";

	private final Class<?> _gm_type;
	private final DefaultListModel<GeoMarker> _model = new DefaultListModel<GeoMarker>();
	private final JList<GeoMarker> _list = new JList<GeoMarker>(_model);

	public GeoMarkerSelector(Class<?> gm_type)
	{
		_gm_type = gm_type;
		setLayout(new BorderLayout());

		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus)
			{
				JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
				GeoMarker gm = (GeoMarker) value;
				l.setText(gm.get_label());
				l.setIcon(new ColorIcon(gm.get_color()));
				return l;
			}
		});
		_list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e)
			{
				if (e.getValueIsAdjusting())
					return;
				GeoMarker gm = _list.getSelectedValue();
				// only a selected marker is reported; an emptied selection keeps the editor as it is
				if (gm != null)
					firePropertyChange(GM_SELECTION_CHANGED, null, gm);
			}
		});
		add(new JScrollPane(_list), BorderLayout.CENTER);

		ImageStack is = MasterControl.get_is();
		is.addObserver(this, "GeoMarkerSelector");
		for (GeoMarker gm : is.get_markers())
			add_marker(gm);
	}

	/** The selected marker, or null. */
	public GeoMarker get_selected_marker()
	{
		return _list.getSelectedValue();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		_list.setEnabled(enabled);
	}

	private void add_marker(GeoMarker gm)
	{
		if (!_gm_type.isInstance(gm) || _model.contains(gm))
			return;
		_model.addElement(gm);
		gm.addObserver(this, "GeoMarkerSelector");
	}

	public void update(YObservable o, Message m)
	{
		if (m._type == ImageStack.M_MARKER_ADDED)
			add_marker((GeoMarker) m._obj);
		else if (m._type == ImageStack.M_MARKER_REMOVED) {
			GeoMarker gm = (GeoMarker) m._obj;
			gm.deleteObserver(this);
			_model.removeElement(gm);
		}
		else if (m._type == GeoMarker.M_MARKER_LABEL_CHANGED || m._type == GeoMarker.M_MARKER_COL_CHANGED)
			_list.repaint();
	}
}
