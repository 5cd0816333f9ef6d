/*
 * Fills a read-only two-column table model with three property sections and two runtime rows, then
 * shows it in a scroll pane with a preferred size of 600 by 500 and packs the frame.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Map;
import java.util.TreeMap;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the properties of Java3D (VirtualUniverse), of a Canvas3D (its graphics context) and of
 * the Java runtime, one table row per property.
 */
public class SysInfoWindow extends JFrame {

	public SysInfoWindow(Canvas3D canvas) {
		super("System Info");

		// Overriding isCellEditable to return false keeps every cell read-only.
		DefaultTableModel model = new DefaultTableModel(new Object[] {"Property", "Value"}, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		add_section(model, "Java3D", VirtualUniverse.getProperties());
		add_section(model, "Canvas3D", canvas.queryProperties());
		add_section(model, "Java", System.getProperties());
		Runtime rt = Runtime.getRuntime();
		model.addRow(new Object[] {"processors", rt.availableProcessors()});
		// maxMemory is in bytes; the integer division by 1024*1024 truncates, so 2147483648 bytes
		// shows as 2048.
		model.addRow(new Object[] {"max memory (MB)", rt.maxMemory() / (1024 * 1024)});

		JTable table = new JTable(model);
		table.getColumnModel().getColumn(0).setPreferredWidth(200);
		table.getColumnModel().getColumn(1).setPreferredWidth(400);
		JScrollPane jsp = new JScrollPane(table);
		jsp.setPreferredSize(new Dimension(600, 500));

		setLayout(new BorderLayout());
		add(jsp, BorderLayout.CENTER);
		pack();
	}

	/**
	 * A header row, then the entries sorted by key.
	 */
	private static void add_section(DefaultTableModel model, String title, Map<?, ?> props) {
		model.addRow(new Object[] {"--- " + title + " ---", ""});
		// Keys are converted with String.valueOf so that keys of any type sort as text; two keys
		// with the same text collapse into one row, and the value seen later wins.
		TreeMap<String, Object> sorted = new TreeMap<String, Object>();
		for (Map.Entry<?, ?> e : props.entrySet())
			sorted.put(String.valueOf(e.getKey()), e.getValue());
		for (Map.Entry<String, Object> e : sorted.entrySet())
			model.addRow(new Object[] {e.getKey(), String.valueOf(e.getValue())});
	}
}
