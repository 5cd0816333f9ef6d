/*
 * Shows a window with the loaded DICOM files, listed by image number on the left, and a table of
 * the selected file's data elements on the right, sorted by tag, with a grey line above each row
 * that starts a new group. The DF_INDEX setting holds the shown file's index. Picking a list entry
 * writes that setting, and settings_changed reacts by calling update_info, which rebuilds
 * _table_data and _group_borders and then redoes the column widths. Image stack messages empty the
 * list, or rebuild it through init_lists once loading ends. The Dump Data button writes the same
 * rows as semicolon-separated lines to a chosen file.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import misc.dicom.DiDataElement;
import misc.dicom.DiDi;
import misc.dicom.DiFile;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import settings.Settings;
import settings.SettingsComponentFactory;
import settings.SettingsOwner;

/**
 * Observes the image stack, owns settings and listens to its own table's size. Building one
 * registers it with Settings and the image stack and shows the frame at once.
 */
final public class DicomInfoWindow extends JFrame implements YObserverWantsAWTThread,
		SettingsOwner, ComponentListener {

	/**
	 * settings_changed compares option names with ==, so it only matches this exact returned
	 * reference.
	 */
	public static final String DF_INDEX = Settings.register_int_opt (DicomInfoWindow.class, "DiFile Index",
	"Sets the index of the DiFile whose info should be shown", 0);

	public static final String SYNC_V2D = Settings.register_bool_opt (DicomInfoWindow.class,
	"Synchronise V2D", "If set to true, the DicomInfoWindow synchronizes itself with the DiFile shown in the 2D viewport",
			false);
	
	/**
	 * Must equal the length of _column_names; _column_width and every _table_data row are sized
	 * with it.
	 */
	private static int COLUMN_NUMBER = 5;
	
	/**
	 * Each constructor overwrites this, so it refers to the most recently built window.
	 */
	private static DicomInfoWindow _instance;

	private final JTable _jt_table;
	
	private final JScrollPane _sp_dicom_tags;

	private final DefaultTableModel _tm;
	
	private final JList<String> _jl_di_files;

	private final JScrollPane _sp_di_files;

	/** slice names to be shown in the list */
	private final DefaultListModel<String> _slice_names = new DefaultListModel<String>();

	/** saves positions where a border has to be placed */
	private final ArrayList<Boolean> _group_borders = new ArrayList<Boolean>();
			
	// *** Table Header
	private final String _column_names [] = {"Tag", "Description", "VR", "VL", "Value"};

	/** saves the DICOM tags as strings in the DICOM group order */
	private String _table_data [][];

	/**
	 * calc_best_fit fills indices 0 to 3 and my_resize reads them; the value column's width is
	 * computed from the table width instead.
	 */
	private final int _column_width[] = new int[COLUMN_NUMBER];
	
	private JButton _jb_dump = new JButton("Dump Data");

	/** selection listener of _jl_di_files, added by init_lists */
	private ListSelectionListener _di_files_listener;

	/** DIY cell rendering with BorderCellRenderer */
	private class BorderCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
		
		/** 
		 * implementation of the TableCellRenderer interface, draws a border
		 * if it is indicated in _group_borders
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object obj,
				@SuppressWarnings("unused") boolean isSelected,
				@SuppressWarnings("unused") boolean hasFocus, int row, int column) {

			// DefaultTableCellRenderer hands back the same label for every cell, so both branches
			// must set a border; otherwise a group line drawn for one row would carry over to the
			// rows painted after it.
			Component cell = super.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, column);
			JLabel cell_label = (JLabel) cell;
			// Indexed by row, so _group_borders needs one entry per table row, as update_info
			// builds it.
			if (_group_borders.get(row).booleanValue())
				cell_label.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray));
			else
				cell_label.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Color.gray));
			
			return cell;
		}
		
		/** (needed by calc_best_fit()) */
		public JLabel get_label(JTable table, Object obj, boolean isSelected,
				boolean hasFocus, int row, int column) {
			
			// Returns the configured label without changing its border, so calc_best_fit can read
			// the text and font exactly as they are drawn.
			return (JLabel) super.getTableCellRendererComponent (table, obj, isSelected, hasFocus, row, column);
		}
	}
	
	/**
	 * Only the newest window is kept in _instance.
	 */
	public DicomInfoWindow () {
		
		_instance = this;

		/** use logo */
		setIconImage (Global.ICON_IMAGE);

		// Must come before the Settings.get_*_option(this, ...) calls below and before init_lists
		// reads DF_INDEX.
		Settings.register_owner(this);

		setSize(new Dimension(800, 800));
		_tm = new DefaultTableModel();
		_jt_table = new JTable(_tm);
		// DefaultTableModel reports Object as every column's class, so this renderer paints all
		// cells.
		_jt_table.setDefaultRenderer(Object.class, new BorderCellRenderer());
		_jt_table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		_sp_dicom_tags = new JScrollPane(_jt_table);

		// Inhalt Table
		String table_data[][] = new String[1][COLUMN_NUMBER];
		// A placeholder row gives the table its headers until update_info puts in real data.
		for (int i = 0; i < DicomInfoWindow.COLUMN_NUMBER; i++)
			table_data[0][i] = new String("...");
		
		// set static table info
		_tm.setDataVector(table_data, _column_names);
		
		JPanel left_panel = new JPanel();
		left_panel.setLayout(new BorderLayout());
		
		// The cast assumes the factory builds a check box for this boolean option.
		JCheckBox jcb = (JCheckBox) SettingsComponentFactory.create_component(DicomInfoWindow.class, SYNC_V2D);
		jcb.setText("Sync V2D");
		
		_jl_di_files = new JList<String>(_slice_names);
		_sp_di_files = new JScrollPane(_jl_di_files);

		// Needs _jl_di_files to exist already; it fills the list, attaches the selection listener
		// and runs update_info once.
		init_lists();
		
		left_panel.add(_sp_di_files, BorderLayout.CENTER);
		left_panel.add(jcb, BorderLayout.SOUTH);
		
		setLayout(new BorderLayout());
		
		add(left_panel, BorderLayout.WEST);
		add(_sp_dicom_tags, BorderLayout.CENTER);
		
		_jb_dump.setToolTipText("Exports DICOM Tags to a CSV file");
		_jb_dump.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Reads the setting instead of the list; they match because the list listener
				// writes DF_INDEX.
				int df_number = Settings.get_int_option(DicomInfoWindow.this, DF_INDEX);
				ImageStack is = MasterControl.get_is();
				DiFile df = is.get_dicom_file(df_number);
				
				ArrayList<Integer> de_tags = new ArrayList<Integer>(df.get_data_elements().keySet());
			    // Ascending tag order makes the file rows follow the table's order.
			    Collections.sort(de_tags);
			    
			    String str = "";
			    
			    for (Iterator<Integer> de_tags_it = de_tags.iterator(); de_tags_it.hasNext();) {
			    	int key = de_tags_it.next();
			    	DiDataElement el = df.get_data_elements().get(key);
			    	// Each line is tag;VR;description;VL;value, so the description sits third,
			    	// unlike in the table.
			    	str += el.get_tag_string() + ";" + el.get_vr_string()+ ";"
			    			+ DiDi.get_tag_descr(el.get_tag()) + ";" 
			    			+ el.get_vl() + ";" + el.get_value_as_string();
			    	str += "\n";
			    }
			    
				JFileChooser fc = new JFileChooser();
				
			    if (fc.showSaveDialog(MasterControl.get_window()) == JFileChooser.APPROVE_OPTION) {
			    	String fileName = fc.getSelectedFile().getAbsolutePath();
					// Writes only to a new file, or to an existing one after the user confirms
					// overwriting it.
					if (!fc.getSelectedFile().exists() || YDialogs.overwrite_file_dialog(fileName)) {
						try {
							PrintWriter out = new PrintWriter(fileName);
							out.print(str);
							out.close();
						} catch (FileNotFoundException e1) {
							YaDiV.report(YaDiV.ReportType.REPORT_ERROR,
									"Could not write to file " + fileName);
						}
					}
				}

			}
			
		});
		
		add(_jb_dump, BorderLayout.SOUTH);
		
		setResizable(true);

		setVisible(true);
		
		if (Settings.get_bool_option (this, SYNC_V2D))
			MasterControl.get_is().addObserver(this, "DicomInfoWindow()");
		
		// This registration lets update receive M_CLEAR and M_LOADING_END.
		MasterControl.get_is().addObserver(this, "DICOMInfoWindow");
		
		// Listens on the table, not the frame, so the value column follows the table's own width.
		_jt_table.addComponentListener(this);
	}

	/**
	 * Rebuilds the file list from the image stack, padding the names to equal width, then swaps in
	 * a fresh selection listener and refreshes the table.
	 */
	void init_lists() {

		// find max number of digits in file names
		ImageStack is = MasterControl.get_is();
		
		int max_digits = 0;
		for (int i = 0; i != is.get_dicom_file_number(); i++) {

			// Example: image numbers 7, 42 and 105 give a max_digits of 3.
			String str_idx = "" + is.get_dicom_file(i).get_image_number();
			if (max_digits < str_idx.length())
				max_digits = str_idx.length();
		}

		_slice_names.clear();
		String spaces = "                 ";
		for (int i = 0; i != is.get_dicom_file_number(); i++) {

			int idx = is.get_dicom_file(i).get_image_number();
			String name = new String();
			name = "" + idx;
			// Left-pads to max_digits, so the example gives "  7", " 42" and "105", which line up
			// to the right.
			name = spaces.substring(0, max_digits - name.length()) + name;
			_slice_names.addElement(name);
		}

		String prototype = "1234567890";

		// A prototype of fixed width sizes every cell alike; with 3 digits it is " 123 ". The
		// substring needs max_digits of at most 10.
		_jl_di_files.setPrototypeCellValue(" "
				+ prototype.substring(0, max_digits) + " ");

		// On a repeat call the previous listener is still attached here, so selecting entry 0 can
		// write DF_INDEX = 0 through it; on the first call no listener exists yet.
		_jl_di_files.setSelectedIndex(0);
		_jl_di_files.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// add Listeners
		if (_di_files_listener != null)
			_jl_di_files.removeListSelectionListener(_di_files_listener);
		// The old listener is removed just above, so exactly one stays attached however often this
		// runs.
		_jl_di_files.addListSelectionListener(_di_files_listener = new ListSelectionListener() {
			
			@Override
			public void valueChanged (@SuppressWarnings("unused") ListSelectionEvent e) {
				
				int df_index = _jl_di_files.getSelectedIndex();
				// The index is -1 when nothing is selected, for example after the list is emptied.
				if (df_index < 0)
					return;
				// update_info selects df_number in the list, which calls back here with the same
				// index; this check keeps that from writing the setting again.
				if (df_index != Settings.get_int_option (DicomInfoWindow.this, DF_INDEX))
					Settings.set_int_option (DicomInfoWindow.this, DF_INDEX,
							df_index);
			}
		});
		
		update_info();
	}
	
	/** Set DICOM Tag info text for the DiFile given through Settings Opt DF_INDEX */
	public void update_info() {
		// Hole Dicom-File-Daten
		int df_number = Settings.get_int_option (this,
				DicomInfoWindow.DF_INDEX);

		// An index outside the loaded files (none after a failed load) means there is no file to
		// show, so the table is hidden and the dump is disabled instead of reading a file.
		if (df_number < 0 || df_number >= MasterControl.get_is().get_dicom_file_number()) {
			setTitle("Wrong viewmode: Can not display Tag-Info");
			_jt_table.setVisible(false);
			_jb_dump.setEnabled(false);
			return;
		}
		
		// save selected tag
		int selected_row = _jt_table.getSelectedRow();
		String selected_tag;
		if (selected_row != -1) {
			selected_tag = new String(_table_data[selected_row][0]);
		}
		else
			selected_tag = null;
		
		// Stays -1 unless the new file has a row with the same padded tag string.
		selected_row = -1;
		
		ImageStack is = MasterControl.get_is();
		DiFile df = is.get_dicom_file(df_number);

		setTitle("DICOM File Info: "
				+ df.get_file_name());

		// get DICOM Information
		HashMap<Integer, DiDataElement> data_elements = df.get_data_elements();
		
		// *** content - table - sorted by tag

        ArrayList<Integer> de_tags = new ArrayList<Integer>(df.get_data_elements().keySet());
        Collections.sort(de_tags);
		_table_data = new String[de_tags.size()][COLUMN_NUMBER];

        int i = 0;
        Iterator<Integer> de_tags_it = de_tags.iterator();
		// Seeding with the first element's group means row 0 gets no line; de_tags.get(0) needs at
		// least one data element.
		int old_group = data_elements.get(de_tags.get(0)).get_group_id();
        
		_group_borders.clear();
		
        while(de_tags_it.hasNext()) {
        	
        	int tag = de_tags_it.next();

        	// holt zum Schluessel dann das zugehoerige Datenelement
        	DiDataElement de = data_elements.get (tag);
        	
        	int group = de.get_group_id();
	    
			_table_data[i][0] = " " + de.get_tag_string() + " ";
			_table_data[i][1] = DiDi.get_tag_descr(de.get_tag());
			_table_data[i][2] = " " + de.get_vr_string() + " ";
			_table_data[i][3] = " " + de.get_vl() + " ";
			_table_data[i][4] = de.get_value_as_string();

			// Example: groups 0002, 0002, 0008 give borders false, false, true.
			if (old_group == group) {
				_group_borders.add(Boolean.FALSE);
			}
			else {
				_group_borders.add(Boolean.TRUE);
				old_group = group;
			}
			
			if (selected_tag != null && _table_data[i][0].equals(selected_tag))
				selected_row = i;
	
			i++;
        
        }
        
		// Replacing the data vector rebuilds the table's columns, so widths are measured and
		// applied only after it.
		_tm.setDataVector(_table_data, _column_names);
		calc_best_fit();
		my_resize();
		
		// reselect the row of the previously selected tag
		if (selected_row != -1)
			_jt_table.setRowSelectionInterval(selected_row, selected_row);

		// Keeps the list on the shown file when DF_INDEX was changed somewhere other than the
		// list.
		_jl_di_files.setSelectedIndex(df_number);
		_jl_di_files.ensureIndexIsVisible(df_number);

		_jt_table.setVisible(true);
		_jb_dump.setEnabled(true);
	}
	
	/**
	 * For the tag, VR and VL columns, takes the widest of the header and every cell's text, plus
	 * 10 pixels of room, then fixes the description column at 200. Example: a widest tag cell of
	 * 80 pixels gives 90.
	 */
	private final void calc_best_fit () {
		
		// Breite der Tabelle bestimmen
		for (int col = 0; col < 4; col++) {
			JLabel jtc = new JLabel (_column_names[col]);
			String text = jtc.getText();
			Font font = jtc.getFont();
			FontMetrics font_metrics = jtc.getFontMetrics(font);
			int max_cell_width = SwingUtilities.computeStringWidth(
					font_metrics, text);

			// Goes through the table's renderer so that padding spaces and font match what is
			// painted.
			for (int row = 0; row < _tm.getRowCount(); row++) {
				// fill width of columns so none data is beyond displayed cell area
				BorderCellRenderer tableCellRenderer = (BorderCellRenderer) _jt_table.getCellRenderer(row, col);
				
				jtc = tableCellRenderer.get_label(_jt_table, _jt_table.getValueAt(row, col), false, false, row, col);
				
				text = jtc.getText();
				font = jtc.getFont();
				font_metrics = jtc.getFontMetrics(font);
				int textWidth = SwingUtilities.computeStringWidth (font_metrics, text);
				max_cell_width = Math.max(max_cell_width, textWidth);
			}

			// Ein paar Pixel Luft drauflegen
			_column_width[col] = max_cell_width + 10;
		}
		
		// force tag description to be 200 pixels wide
		_column_width[1] = 200;
	}
	
	/**
	 * Gives columns 0 to 3 their computed widths and the value column the rest. Example:
	 * 90+200+40+50 = 380 with an 800-pixel table leaves 420 for the value column.
	 */
	private void my_resize() {

		// set the width for the columns		
		int first = 0;
		for (int col = 0; col < 4; col++) {
			_jt_table.getColumnModel().getColumn(col).setPreferredWidth(_column_width[col]);
			first += _column_width[col];
		}
		
		// force last column (value) to fill up the rest of the space
		int rest = _jt_table.getWidth() - first;
		_jt_table.getColumnModel().getColumn(4).setPreferredWidth(rest);

	}

	@Override
	public void update (YObservable o, Message m) {

		// The table keeps its old rows; only the list is emptied and dumping is turned off.
		if (m._type == ImageStack.M_CLEAR) {

			_slice_names.clear();
			_jb_dump.setEnabled(false);
		} else if (m._type == ImageStack.M_LOADING_END) {

			// After a load, the list and table are rebuilt for the new set of files.
			init_lists();
		}
	}

	@Override
	public String get_name() {
		return "DicomInfoWindow";
	}

	@Override
	public void settings_changed (Object obj, String opt_name, @SuppressWarnings("unused") Object opt) {

		if (opt_name == DF_INDEX) {

			update_info();
		}

		if (opt_name == SYNC_V2D) {

			// While SYNC_V2D is true the list can't be used to pick a file; DF_INDEX changes still
			// refresh the table through the branch above.
			if (Settings.get_bool_option(this, SYNC_V2D))
				_jl_di_files.setEnabled(false);
			else
				_jl_di_files.setEnabled(true);
		}
	}

	@Override
	public void componentResized (@SuppressWarnings("unused") ComponentEvent e) {
		
		// Reuses the cached widths and only recomputes the value column's share of the new width.
		my_resize();
	}

	@Override
	public void componentHidden(@SuppressWarnings("unused") ComponentEvent e) {}

	@Override
	public void componentMoved(@SuppressWarnings("unused") ComponentEvent e) {}

	@Override
	public void componentShown(@SuppressWarnings("unused") ComponentEvent e) {}
}
