/*
 * Writes one CSV row per deformation step, holding element counts, fixed-element counts and phase
 * timings. will_start opens the file and writes the header. begin_step starts the force and total
 * stopwatches, calculated_forces switches from the force timer to the adjuster timer, and end_step
 * stops the timers, writes the row and resets them. did_end closes the writer. Fixed counts come
 * from the "internal.fixed" labels while the surface has a FixedDataHandler; otherwise those three
 * cells are left blank.
 */
package main.seggen.dm.common.notifications;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;

import main.YaDiV;
import main.seggen.dm.INotification;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.IUserDataHandler;
import main.seggen.dm.surface.userdata.FixedDataHandler;

import misc.StopWatch;
import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface;

/**
 * Exports statistical values in a csv file.
 */
public class CSVStatistics implements INotification{
	/**
	 * Stays null if will_start could not open the file; end_step and did_end check this before
	 * writing.
	 */
	private FileWriter fw;
	private Label<LinkedTriaSurface.LinkedVert> fixed_vert_label;
	private Label<LinkedTriaSurface.LinkedEdge> fixed_edge_label;
	private Label<LinkedTriaSurface.LinkedTria> fixed_tria_label;
	
	private StopWatch sw_forces;
	private StopWatch sw_adjuster;
	private StopWatch sw_total;
	/**
	 * Records whether a FixedDataHandler was present at the last check; the labels are only
	 * fetched while it is true.
	 */
	private boolean fixed = false;
	
	private String filename;

	public CSVStatistics(String filename){
		this();
		this.filename = filename;
	}

	public CSVStatistics(){
		sw_forces = new StopWatch();
		sw_adjuster = new StopWatch();
		sw_total = new StopWatch();
		filename = "results/stats.csv";
	}

	@Override
	public void will_start(DMSurface cs) {
		try {
			// The extension is appended to the field itself, so "results/stats" becomes
			// "results/stats.csv" and is saved that way too.
			if(!filename.endsWith(".csv")){
				filename += ".csv";
			}
			File file = new File(filename);
			File parent_dir = file.getParentFile();
			// A null parent means a bare file name in the working directory, so no directory needs
			// creating.
			if(parent_dir != null && !parent_dir.isDirectory()){
				if(parent_dir.mkdirs()){
					YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "CSVStatistics: Created directory '"+parent_dir.getPath()+"'.");
				}else{
					YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "CSVStatistics: Failed to create directory '"+parent_dir.getPath()+"'.\nStatistcs won't be saved.");
					return;
				}
			}
			// FileWriter on a File overwrites any existing file, so each run starts a fresh table.
			fw = new FileWriter(file);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		fixed = isFixed(cs);
		if(fixed)
			get_labels(cs);
		
		try {
			// Ten header columns, in the same order that end_step writes its values.
			fw.write("step, number of verts, number of edges, number of trias, number of fixed verts, number of fixed edges, number of fixed trias, time calculating forces (ms), time adjusting surface (ms), total step time (ms)\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void begin_step(DMSurface cs, int step) {
		// The force timer runs until calculated_forces; the total timer runs until end_step.
		sw_forces.start();
		sw_total.start();
	}

	@Override
	public void end_step(DMSurface cs, int step) {
		// The adjuster timer was started in calculated_forces, so its time covers the span from
		// the forces to the end of the step.
		sw_adjuster.stop();
		sw_total.stop();
		
		// The timers are reset even without a file, so they do not build up across steps.
		if(fw == null){
			sw_forces.reset();
			sw_adjuster.reset();
			sw_total.reset();
			return;
		}
		// A FixedDataHandler may appear partway through a run; the labels are fetched on the first
		// step where it is seen.
		if(!fixed && isFixed(cs))
			get_labels(cs);
		
		fixed = isFixed(cs);
		int fixed_verts = 0;
		int fixed_edges = 0;
		int fixed_trias = 0;
		
		if(fixed){
			// Each label's size is found by walking its iterator and counting the elements.
			Iterator<LinkedTriaSurface.LinkedVert> vert_it = fixed_vert_label.get_elements_iterator();
			while(vert_it.hasNext()){
				++fixed_verts;
				vert_it.next();
			}
			Iterator<LinkedTriaSurface.LinkedEdge> edge_it = fixed_edge_label.get_elements_iterator();
			while(edge_it.hasNext()){
				++fixed_edges;
				edge_it.next();
			}
			Iterator<LinkedTriaSurface.LinkedTria> tria_it = fixed_tria_label.get_elements_iterator();
			while(tria_it.hasNext()){
				++fixed_trias;
				tria_it.next();
			}
		}
		try {
			fw.write(""+step);
			fw.write(" , ");
			fw.write(""+(cs._vlist.size()));
			fw.write(" ,");
			fw.write(""+cs._elist.size());
			fw.write(" ,");
			fw.write(""+cs._flist.size());
			fw.write(" ,");
			if(fixed){
				fw.write(""+fixed_verts);
				fw.write(" ,");
				fw.write(""+fixed_edges);
				fw.write(" ,");
				fw.write(""+fixed_trias);
				fw.write(" ,");
			}else{
				// Three empty cells keep the timing values under their header columns when nothing
				// is fixed.
				fw.write(" , , ,");
			}
			fw.write(""+sw_forces.get_ms());
			fw.write(" ,");
			fw.write(""+sw_adjuster.get_ms());
			fw.write(" ,");
			fw.write(""+sw_total.get_ms());
			fw.write("\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Resetting after the row is written makes each row report only this step's time.
		sw_forces.reset();
		sw_adjuster.reset();
		sw_total.reset();
	}

	@Override
	public void calculated_forces(DMSurface cs, int step, Vector3d[] vert_forces,
			Vector3d[] edge_forces, Vector3d[] tria_forces,
			Vector3d[] combined_forces) {
		// Marks the boundary between the force phase and the surface-adjustment phase.
		sw_forces.stop();
		sw_adjuster.start();
	}

	@Override
	public void did_end(DMSurface cs, int step) {
		if(fw == null){
			return;
		}
		try {
			// Closing the writer flushes any rows still buffered in it.
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * All three label maps are read with the same "internal.fixed" key.
	 */
	private void get_labels(DMSurface cs) {
		fixed_vert_label = cs._vert_labels.get("internal.fixed");
		fixed_edge_label = cs._edge_labels.get("internal.fixed");
		fixed_tria_label = cs._tria_labels.get("internal.fixed");
		
	}

	@Override
	public JPanel getConfigGUI() {
		GMPanel panel = new GMPanel();
		
		final JTextField jtf_filename = new JTextField(filename, 10);
		jtf_filename.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// A new name only takes effect at the next will_start, because the file is opened
				// there.
				CSVStatistics.this.filename = jtf_filename.getText();
			}
		});
		
		panel.add("jtf_filename", jtf_filename);
		panel.set_layout("<table><tr><td>file:</td><td>::jtf_filename::</td></tr></table>");
		return panel;
	}

	@Override
	public String getConfigGUITitle() {
		return "statistics export";
	}

	@Override
	public String getName() {
		return "CSV statistics";
	}

	@Override
	public String getLongDescription() {
		return "Exports statistical values for each step to a csv file";
	}

	@Override
	public String getHTMLHelp() {
		return "Insert help here";
	}

	@Override
	public void initFromString(String options) {
		HashMap<String, String> settings = SettingsConverter.stringToMap(options);
		
		// A missing version is accepted; any other version leaves filename unchanged.
		if(settings.get("version") != null && ! settings.get("version").equalsIgnoreCase("1")){
			System.err.println("Failed to decode Settings from CSVStatittics: Wrong version, SettingsString: " + options);
			return;
		}
		String filename;
		filename = settings.get("filename");
		if(filename != null){
			this.filename = filename;
		}
	}

	@Override
	public String saveToString() {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("version","1");
		settings.put("filename",filename);
		
		return SettingsConverter.mapToString(settings);
	}
	
	/**
	 * Scans the surface's user-data handlers and returns true at the first FixedDataHandler.
	 */
	private boolean isFixed(DMSurface dms){
		Iterator<IUserDataHandler> iter = dms.getUserDataHandler();
		while(iter.hasNext()){
			IUserDataHandler handler = iter.next();
			if(handler instanceof FixedDataHandler)
				return true;
		}
		return false;
	}

}
