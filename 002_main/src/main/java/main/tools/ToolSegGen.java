package main.tools;

import gui.LazyInitComponent;
import gui.LazyTabbedPane;
import gui.MyToolbar;
import gui.SegSelector;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.YDialogs;
import main.seggen.SegGenAtlas;
import main.seggen.SegGenBoundingBox;
import main.seggen.SegGenManual;
import main.seggen.SegGenRangeGUI;
import main.seggen.SegGenRegionGrowGUI;
import main.seggen.SegGenSimpleGeoGUI;
import main.seggen.SegGenYDM;
import main.seggen.connect.ConnectedPartsGUI;
import main.seggen.levelset.SegGenSnakeEdgeStopping;
import main.seggen.levelset.SegGenSnakeEnergy;

import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * The segmentation tool: the list of segments with its toolbar (new, edit, delete, save, load,
 * and moving the selection into or out of a segment) above the tabs of the segment generators.
 * The generators write into the temporary segment TMP_SEG_NAME, the selection. The tool keeps the
 * undo points of segment changes: before a generator thread runs, before a segment is deleted
 * and before the selection is moved into a segment.
 */
public final class ToolSegGen extends ToolBox implements LazyInitComponent, YObserver
{
	/**
	 * Name of the temporary segment that the generators write into.
	 */
	public static final String TMP_SEG_NAME = "#tmp#";

	private static ToolSegGen _instance;

	private static UndoManager _undo = new UndoManager();
	private static final Object _undo_lock = new Object();

	private SegSelector _seg_list;
	private boolean _gui_created = false;

	public ToolSegGen()
	{
		super();
		_jtp = new LazyTabbedPane();
		_instance = this;
		// not on the AWT thread: the undo point of a generator is taken before its thread starts
		// to write (M_SEG_START)
		MasterControl.get_is().addObserver(this, "ToolSegGen");
	}

	public void create_gui()
	{
		Segment tmp = MasterControl.get_is().get_segment(TMP_SEG_NAME);

		_seg_list = new SegSelector("Segments");
		_seg_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		MyToolbar tb = new MyToolbar();
		tb.add_button(new AbstractAction("New", new ImageIcon("resources/gfx/seg_new.png")) {
			public void actionPerformed(ActionEvent e)
			{
				YDialogs.new_seg_dialog(null);
			}
		}, "New Segment");
		tb.add_button(new AbstractAction("Edit", new ImageIcon("resources/gfx/seg_edit.png")) {
			public void actionPerformed(ActionEvent e)
			{
				Segment seg = get_chosen_segment();
				if (seg != null)
					YDialogs.new_seg_dialog(seg);
			}
		}, "Edit Segment (name, colour)");
		tb.add_button(new AbstractAction("Delete", new ImageIcon("resources/gfx/seg_delete.png")) {
			public void actionPerformed(ActionEvent e)
			{
				Segment seg = get_chosen_segment();
				if (seg != null)
					YDialogs.seg_del_dialog(seg);
			}
		}, "Delete Segment");
		tb.add_button(new AbstractAction("Save", new ImageIcon("resources/gfx/seg_save.png")) {
			public void actionPerformed(ActionEvent e)
			{
				Segment seg = get_chosen_segment();
				if (seg != null)
					YDialogs.save_seg_dialog(seg);
			}
		}, "Save Segment");
		tb.add_button(new AbstractAction("Load", new ImageIcon("resources/gfx/seg_load.png")) {
			public void actionPerformed(ActionEvent e)
			{
				YDialogs.load_seg_dialog();
			}
		}, "Load Segment(s)");
		tb.add_button(new AbstractAction("Add", new ImageIcon("resources/gfx/arrow_left.png")) {
			public void actionPerformed(ActionEvent e)
			{
				move_selection(true);
			}
		}, "Add Selection to Segment");
		tb.add_button(new AbstractAction("Remove", new ImageIcon("resources/gfx/arrow_right.png")) {
			public void actionPerformed(ActionEvent e)
			{
				move_selection(false);
			}
		}, "Remove Selection from Segment");

		JPanel jp_segs = new JPanel(new BorderLayout());
		jp_segs.add(_seg_list, BorderLayout.CENTER);
		jp_segs.add(tb, BorderLayout.SOUTH);

		// the generator tabs are built when first selected
		_jtp.addTab("Range", null, new SegGenRangeGUI(tmp), "Select the voxels whose value lies in a range");
		_jtp.addTab("Region Grow", null, new SegGenRegionGrowGUI(tmp), "Grow a region from the seeds");
		_jtp.addTab("Simple Shapes", null, new SegGenSimpleGeoGUI(tmp), "Select a box, cylinder, cone, sphere or torus");
		_jtp.addTab("Manual", null, new SegGenManual(tmp), "Brushes for drawing in the 2D views");
		_jtp.addTab("Atlas", null, new SegGenAtlas(tmp), "Register an atlas (a second DICOM series) to the volume");
		_jtp.addTab("Snake", null, new SegGenSnakeEdgeStopping(tmp), "Level-set snake from the seeds, stopped at edges");
		_jtp.addTab("Snake Energy", null, new SegGenSnakeEnergy(tmp), "Level-set snake driven by the region energy");
		_jtp.addTab("Deformable Model", null, SegGenYDM.getInstance(), "Deformable surface model, started from a loaded surface");
		_jtp.addTab("Connected Parts", null, new ConnectedPartsGUI(tmp), "The connected parts of the selection and their statistics");
		_jtp.addTab("Bounding Box", null, new SegGenBoundingBox(), "The box that limits the generators");

		setLayout(new BorderLayout());
		add(jp_segs, BorderLayout.NORTH);
		add(_jtp, BorderLayout.CENTER);
		_gui_created = true;
	}

	public boolean gui_created()
	{
		return _gui_created;
	}

	/**
	 * The segment chosen in the tool's list, or null.
	 */
	public static Segment get_selected_segment()
	{
		if (_instance == null || _instance._seg_list == null)
			return null;
		LinkedList<Segment> segs = _instance._seg_list.get_selected_segments();
		return segs.isEmpty() ? null : segs.getFirst();
	}

	/**
	 * The chosen segment; tells the user to choose one if there is none.
	 */
	public static Segment get_chosen_segment()
	{
		Segment seg = get_selected_segment();
		if (seg == null)
			YDialogs.notify_user("Please select a segment in the segmentation tool first");
		return seg;
	}

	/**
	 * Adds the selection (the temporary segment) to the chosen segment, or removes it from it.
	 */
	private void move_selection(boolean add)
	{
		Segment seg = get_chosen_segment();
		if (seg == null)
			return;
		Segment tmp = MasterControl.get_is().get_segment(TMP_SEG_NAME);
		add_undo_point(seg);
		if (add)
			seg.get_bc().add(tmp.get_bc());
		else
			seg.get_bc().del(tmp.get_bc());
		seg.new_data(true);
	}

	/**
	 * Stores the current voxels of seg, so that its next change can be undone.
	 */
	public static void add_undo_point(Segment seg)
	{
		synchronized (_undo_lock) {
			_undo.add(seg);
		}
	}

	/**
	 * Undoes the last stored change; a deleted segment comes back. False if there is nothing to
	 * undo.
	 */
	public static boolean undo()
	{
		synchronized (_undo_lock) {
			Segment seg = _undo.get_undo_segment();
			return seg != null && _undo.undo(seg);
		}
	}

	/**
	 * Redoes the last undone change. False if there is nothing to redo.
	 */
	public static boolean redo()
	{
		synchronized (_undo_lock) {
			return _undo.redo();
		}
	}

	public void update(YObservable o, Message m)
	{
		if (m._type == ImageStack.M_SEG_START) {
			add_undo_point(MasterControl.get_is().get_segment(TMP_SEG_NAME));
		}
		else if (m._type == ImageStack.M_DEL_SEGMENT) {
			Segment seg = (Segment) m._obj;
			if (!TMP_SEG_NAME.equals(seg.get_name()))
				add_undo_point(seg);
		}
		else if (m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_VC_SET) {
			// stored voxels of another volume or size can not come back
			synchronized (_undo_lock) {
				_undo = new UndoManager();
			}
		}
	}
}
