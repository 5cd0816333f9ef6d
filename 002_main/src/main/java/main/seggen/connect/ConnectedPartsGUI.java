/*
 * The connected-parts tab does its slow work off the Swing thread and hands the results back to
 * it. find_parts detects the parts and computes one table row per part in a YThread, then posts
 * show_parts to the event thread, which replaces _parts and the table data together. A row's model
 * index is the index of its part in _parts, and get_selected_parts relies on that to map a
 * selection back to parts, for the renderers and for change_segment. create_gui must run before
 * any of this, because it creates the table model, the table and both renderers.
 */
package main.seggen.connect;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import main.MasterControl;
import main.Segment;
import main.ViewFactory;
import main.seggen.SegGen;
import main.seggen.connect.connectivity.Column;
import main.seggen.connect.connectivity.PartStatistics;
import main.seggen.connect.connectivity.StatisticComponent;
import main.seggen.connect.connectivity.StatisticComponentManager;
import main.seggen.connect.connectivity.StatisticComponentResult;

import misc.grid.BitCube;
import misc.messages.Message;
import misc.messages.YObservable;

import threads.YThread;

/**
 * Tab of the segmentation tool that splits its segment into 6-connected parts (inside the
 * generator bounding box) and lists them with the statistics columns of the active statistic
 * components ("Columns" chooses them). Selected parts are marked in the 2D and 3D views and can be
 * kept or deleted from the segment.
 */
public final class ConnectedPartsGUI extends SegGen
{
	/**
	 * Index i holds the part shown in model row i. It is replaced only on the event thread, in
	 * show_parts, at the same moment as the table data.
	 */
	private ArrayList<ConnectedPart> _parts = new ArrayList<ConnectedPart>();
	private DefaultTableModel _model;
	private JTable _table;
	private PartRenderer2d _ren2d;
	private PartRenderer3d _ren3d;

	public ConnectedPartsGUI(Segment seg)
	{
		super(seg);
	}

	public String get_name()
	{
		return "Connected Parts";
	}

	/**
	 * Detects the parts and computes their statistics in a thread, then fills the table.
	 */
	private void find_parts()
	{
		new YThread(true, false)
		{
			@Override
			public void my_run()
			{
				// The running thread is passed in, so the finder runs inside this background job.
				// The parts list built here is handed to the event thread only through show_parts.
				final ArrayList<ConnectedPart> parts = new ConnectedPartsFinder(_seg.get_bc(), _seg_gen_bb).detect_connected_parts(this);
				final LinkedList<StatisticComponent> active = StatisticComponentManager.get_instance().get_all_active_components();
				final LinkedList<Object[]> rows = new LinkedList<Object[]>();
				// The progress bar counts one step per part, so it ends at parts.size().
				set_progress_attributes("part statistics ...", 0, parts.size(), 0);
				for (int i = 0; i < parts.size(); i++)
				{
					PartStatistics ps = new PartStatistics(MasterControl.get_is().get_voxel_cube(), parts.get(i), active);
					ps.compute();
					ArrayList<Object> row = new ArrayList<Object>();
					// The Part column is 1-based, so part i is shown as i+1. Selection never reads
					// this number back; it uses the model row index instead.
					row.add(i + 1);
					row.add(parts.get(i).get_voxel_number());
					// Cells are appended result by result and column by column. show_parts builds
					// the header from the same active components after Part and Voxels.
					for (StatisticComponentResult res : ps.get_results())
						for (Column c : res.get_result_structure().get_colums())
							row.add(res.get_value_by_name(c._column_name));
					rows.add(row.toArray());
					inc_progress_value(1);
				}
				// The table model and _parts are changed only on the event thread, so the table
				// never sees half-updated data.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						show_parts(parts, active, rows);
					}
				});
			}
		}.start();
	}

	private void show_parts(ArrayList<ConnectedPart> parts, LinkedList<StatisticComponent> active, LinkedList<Object[]> rows)
	{
		_parts = parts;
		ArrayList<String> names = new ArrayList<String>();
		names.add("Part");
		names.add("Voxels");
		for (StatisticComponent sc : active)
			for (Column c : sc.get_result_structure().get_colums())
				names.add(c._column_name);
		_model.setDataVector(rows.toArray(new Object[rows.size()][]), names.toArray());
		// The old markings belong to the previous parts list, so both views are cleared until the
		// user selects new rows.
		_ren2d.show_parts(null);
		_ren3d.show_parts(null);
	}

	private ConnectedPart[] get_selected_parts()
	{
		// The table has a row sorter, so view rows are converted to model rows first. Model rows
		// line up with _parts.
		int[] sel = _table.getSelectedRows();
		ConnectedPart[] parts = new ConnectedPart[sel.length];
		for (int i = 0; i < sel.length; i++)
			parts[i] = _parts.get(_table.convertRowIndexToModel(sel[i]));
		return parts;
	}

	/**
	 * Keeps only the selected parts in the segment (keep) or deletes them from it, then detects
	 * the parts anew.
	 */
	private void change_segment(boolean keep)
	{
		BitCube bc = _seg.get_bc();
		// With keep set, the segment is emptied and then only the selected parts are added back.
		// Keeping with no selection leaves the segment empty, while deleting with no selection
		// leaves it unchanged.
		if (keep)
			bc.clear();
		for (ConnectedPart p : get_selected_parts())
		{
			if (keep)
				p.add_to(bc);
			else
				p.delete_from(bc);
		}
		_seg.set_bc(bc);
		// The old parts no longer match the changed segment, so detection runs again and the table
		// is refilled.
		find_parts();
	}

	@Override
	public void update(YObservable o, Message m)
	{
		super.update(o, m);
		// other columns: compute the statistics anew
		if (m._type == StatisticComponentManager.M_COMPONENTS_CHANGED && !_parts.isEmpty())
			find_parts();
	}

	public void create_gui()
	{
		JButton jb_find = new JButton("Find Parts");
		JButton jb_columns = new JButton("Columns");
		JButton jb_keep = new JButton("Keep Selected");
		JButton jb_delete = new JButton("Delete Selected");

		// No cell is editable, because the table only displays computed values.
		_model = new DefaultTableModel()
		{
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		_table = new JTable(_model);
		// Sorting reorders only the view; this is why get_selected_parts converts view rows to
		// model rows.
		_table.setAutoCreateRowSorter(true);
		_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane jsp_table = new JScrollPane(_table);
		jsp_table.setPreferredSize(new Dimension(400, 150));

		_ren2d = new PartRenderer2d();
		ViewFactory.get_instance().add_renderer2d(_ren2d);
		_ren3d = new PartRenderer3d(MasterControl.get_v3d());
		MasterControl.get_v3d().add_renderer(_ren3d);

		// Registering here lets update receive M_COMPONENTS_CHANGED when the statistic columns
		// change.
		StatisticComponentManager.get_instance().addObserver(this, "ConnectedPartsGUI");

		jb_find.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				find_parts();
			}
		});
		jb_columns.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				StatisticComponentManager.get_instance().get_module_panel().setVisible(true);
			}
		});
		jb_keep.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				change_segment(true);
			}
		});
		jb_delete.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				change_segment(false);
			}
		});
		// Each selection change marks exactly the selected parts; an empty selection passes an
		// empty array.
		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				ConnectedPart[] sel = get_selected_parts();
				_ren2d.show_parts(sel);
				_ren3d.show_parts(sel);
			}
		});

		add("jb_find", jb_find);
		add("jb_columns", jb_columns);
		add("jb_keep", jb_keep);
		add("jb_delete", jb_delete);
		add("jsp_table", jsp_table);
		set_layout("<table width='100%' cellpadding='2' border='0'>" +
				"  <tr>" +
				"    <td>::jb_find::</td>" +
				"    <td>::jb_columns::</td>" +
				"    <td>::jb_keep::</td>" +
				"    <td>::jb_delete::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td colspan='4' fill='both'>::jsp_table::</td>" +
				"  </tr>" +
				"</table>");
		check_state();
	}

	public boolean gui_created()
	{
		// True once create_gui has run.
		return _table != null;
	}
}
