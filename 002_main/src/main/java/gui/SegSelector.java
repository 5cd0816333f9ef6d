/*
 * Fills the list from the stack's segment list when built and then keeps it current in update. New
 * and deleted segment messages from the ImageStack add or remove entries. Name and colour messages
 * come from each listed segment, which observes this panel, and only need a repaint because the
 * renderer reads name and colour when it paints. Callers pick the selection mode and read the
 * selection as a new list.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.tools.ToolSegGen;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

/**
 * A titled list of the segments of the image stack (without the temporary segment of the
 * segmentation tool), each shown with its colour. It follows new, deleted, renamed and recoloured
 * segments.
 */
public class SegSelector extends JPanel implements YObserverWantsAWTThread
{
	private final DefaultListModel<Segment> _model = new DefaultListModel<Segment>();
	private final JList<Segment> _list = new JList<Segment>(_model);

	public SegSelector(String title)
	{
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title, TitledBorder.CENTER, TitledBorder.TOP));

		_list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus)
			{
				JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
				Segment seg = (Segment) value;
				l.setText(seg.get_name());
				// get_color gives an int read as packed RGB; new Color(int) ignores its top eight
				// bits.
				l.setIcon(new ColorIcon(new Color(seg.get_color())));
				return l;
			}
		});
		_list.setVisibleRowCount(4);
		add(new JScrollPane(_list), BorderLayout.CENTER);

		ImageStack is = MasterControl.get_is();
		// The observer is added before the list is read; add_segment's contains check keeps a
		// segment that arrives both ways from being listed twice.
		is.addObserver(this, "SegSelector " + title);
		for (Segment seg : is.get_segment_list())
			add_segment(seg);
	}

	public void setSelectionMode(int mode)
	{
		_list.setSelectionMode(mode);
	}

	public LinkedList<Segment> get_selected_segments()
	{
		// The copy keeps list order.
		return new LinkedList<Segment>(_list.getSelectedValuesList());
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		_list.setEnabled(enabled);
	}

	private void add_segment(Segment seg)
	{
		// Skipping duplicates also keeps this panel from observing a segment twice.
		if (ToolSegGen.TMP_SEG_NAME.equals(seg.get_name()) || _model.contains(seg))
			return;
		_model.addElement(seg);
		seg.addObserver(this, "SegSelector");
	}

	public void update(YObservable o, Message m)
	{
		if (m._type == ImageStack.M_NEW_SEGMENT)
			add_segment((Segment) m._obj);
		else if (m._type == ImageStack.M_DEL_SEGMENT) {
			Segment seg = (Segment) m._obj;
			// Observation stops before removal, so a deleted segment no longer reports to this
			// panel.
			seg.deleteObserver(this);
			_model.removeElement(seg);
		}
		else if (m._type == Segment.M_SEG_NAME_CHANGED || m._type == Segment.M_SEG_COL_CHANGED)
			_list.repaint();
	}
}
