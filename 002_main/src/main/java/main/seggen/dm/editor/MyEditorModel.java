/*
 * Holds the single editor model: the current DMSurface, the named colour labels stored in it, and
 * the sets of selected vertices, triangles and edges. load_dms and load_stl fill the surface, then
 * init_arrays copies its vertex, face and edge lists into the static arrays before M_LOADED is
 * sent. The label and selection methods change their collection and then call send_message, which
 * passes a Message with a registered id and a payload to the registered observers. Views learn of
 * changes only through these messages, so edits made directly on the getters' sets or on the
 * surface bypass them.
 */
package main.seggen.dm.editor;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.AbstractCollection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;

import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceWriter;
import main.seggen.dm.surface.loader.DMLoader;

import misc.GeometryImport;
import misc.StopWatch;
import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;
import misc.linkedsurface.validator.LTSImportInfo;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.stl.STLFileReader;

import threads.RSThread;

/**
 * Extends YObservable so that views can register for the Message objects sent by send_message. The
 * private constructor and the instance created when the class loads make get_instance the only way
 * to reach the model.
 */
public class MyEditorModel extends YObservable {

	// singleton pattern
	private static final MyEditorModel _instance = new MyEditorModel();
	/**
	 * The instance is built when the class initialises, so this getter needs no lazy creation or
	 * locking.
	 */
	public static MyEditorModel get_instance() { return _instance; }
	/**
	 * Static snapshots of the surface lists, filled by init_arrays in list order. They are null
	 * until the first successful load and are rebuilt only after a load; other changes to the
	 * surface lists do not reach them.
	 */
	public static LinkedVert [] _verts;
	public static LinkedTria [] _trias;
	public static LinkedEdge [] _edges;
	
	// messages ================================================================
	public static final int M_LOADED = Message.register_message("MEM Model Loaded");
	
	/**
	 * Message ids are registered once at class initialisation. The selection message carries a
	 * list of the vertices whose selection state may have changed.
	 */
	public static final int M_VERT_SEL_CHANGED = Message.register_message("MEM Vert Sel Changed");
	public static final int M_VERT_LABEL_CREATED = Message.register_message("MEM Vert Label created");
	/**
	 * The primitives message carries a list of the elements added to or removed from labels. The
	 * attributes, created and deleted messages carry the Label itself.
	 */
	public static final int M_VERT_LABEL_PRIMITIVES_CHANGED = Message.register_message("MEM Vert Label Prim Changed");
	public static final int M_VERT_LABEL_ATTRIBUTES_CHANGED = Message.register_message("MEM Vert Label Attr Changed");
	public static final int M_VERT_LABEL_DELETED = Message.register_message("MEM Vert Label deleted");
	
	/**
	 * Triangle message ids, used with the same payloads as the vertex ones.
	 */
	public static final int M_TRIA_SEL_CHANGED = Message.register_message("MEM Tria Sel Changed");
	public static final int M_TRIA_LABEL_CREATED = Message.register_message("MEM Tria Label created");
	public static final int M_TRIA_LABEL_PRIMITIVES_CHANGED = Message.register_message("MEM Tria Label Prim Changed");
	public static final int M_TRIA_LABEL_ATTRIBUTES_CHANGED = Message.register_message("MEM Tria Label Attr Changed");
	public static final int M_TRIA_LABEL_DELETED = Message.register_message("MEM Tria Label deleted");
	
	/**
	 * Edge message ids, used with the same payloads as the vertex ones.
	 */
	public static final int M_EDGE_SEL_CHANGED = Message.register_message("MEM Edge Sel Changed");
	public static final int M_EDGE_LABEL_CREATED = Message.register_message("MEM Edge Label created");
	public static final int M_EDGE_LABEL_PRIMITIVES_CHANGED = Message.register_message("MEM Edge Label Prim Changed");
	public static final int M_EDGE_LABEL_ATTRIBUTES_CHANGED = Message.register_message("MEM Edge Label Attr Changed");
	public static final int M_EDGE_LABEL_DELETED = Message.register_message("MEM Edge Label deleted");
	
	/**
	 * Sent with no payload by geometry_changed. M_EDGE_FLIP, just below, carries the flipped edge.
	 */
	public static final int M_GEOMETRY_CHANGE = Message.register_message("MEM DMS Geometry Changed");
	public static final int M_EDGE_FLIP = Message.register_message("MEM DMS Edge Flip");
	
	// labels and selections ===================================================
	private final HashSet <LinkedVert> _selected_verts         = new HashSet <> ();
	/**
	 * The selection sets are hash sets, so the toggle, contains and clear calls below each work on
	 * single elements directly. The getters return these sets themselves, not copies.
	 */
	private final HashSet <LinkedTria> _selected_trias         = new HashSet <> ();
	private final HashSet <LinkedEdge> _selected_edges         = new HashSet <> ();
	
	// Surface ------------------------------------------------------------------
		
	private DMSurface _dms;

	/**
	 * load_dms replaces this reference, so a caller that keeps an earlier result still holds the
	 * previous surface.
	 */
	public  DMSurface get_dms ()  { return _dms; }
	
	/**
	 * Starts with an empty surface so that get_dms returns a usable object before any file is
	 * loaded.
	 */
	private MyEditorModel() {
		_dms = new DMSurface();
	}
		
	/**
	 * Reads a DM file through DMLoader and makes the result current only if the loader reports
	 * success, then rebuilds the static arrays and sends M_LOADED. A missing file is only printed
	 * and leaves the model as it was. The selection sets are not touched here.
	 */
	public void load_dms (File f) {
		
		DMLoader loader = new DMLoader();
		try {
			// Each println below prints the stopwatch after one phase, as a timing trace on the
			// console.
			StopWatch sw = new StopWatch (true);
			// The file is read into a new surface. If the format check fails, the current surface
			// and the arrays stay as they are, and no M_LOADED is sent.
			FileInputStream fis = new FileInputStream (f);
			DMSurface dms = new DMSurface();
			boolean success;
			try {
				success = loader.load(dms, fis);
			} finally {
				// Closing in finally releases the stream even when the loader throws. A failure
				// while closing is only printed.
				try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
			}
			if (!success) {
				System.out.println ("wrong file format");
				return;
			}
			// The swap has to come before init_arrays, because init_arrays reads the lists of
			// _dms.
			_dms = dms;
			System.out.println ("loading dms        = "+sw);
			init_arrays();
			
			System.out.println ("generating lists   = "+sw);
			send_message(new Message(M_LOADED));
			System.out.println ("total time          = "+sw);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Imports an STL file into the existing _dms rather than into a fresh surface as load_dms
	 * does. On success the static arrays are rebuilt and M_LOADED is sent. On failure only
	 * "loading failed" is printed, and _dms is not reset here.
	 */
	public void load_stl (File f) {
		
		final File file = f;
		StopWatch sw = new StopWatch (true);
		String file_name = f.getAbsolutePath();
		YDMEditor.log("loading "+file_name);
		
		// The anonymous RSThread can only capture effectively final locals, so the import result
		// is returned through this mutable holder.
		final AtomicBoolean success = new AtomicBoolean(false);
		RSThread rst_loading_stl = new RSThread (true,false) {
			
			// The last 10 percent step already printed, so progress output appears at most once
			// per step.
			private int _percent = 0;
			
			@Override
			public void my_run () {
				LTSImportInfo import_info = new LTSImportInfo();
				try {
					STLFileReader _reader = new STLFileReader ( file );
					// The reader fills _dms in place. Passing this RSThread lets the import call
					// the set_progress_val override below.
					success.set (GeometryImport.read_linked_tria_from_stl_file (_reader, _dms, import_info, this));
				}
				catch ( InterruptedIOException e1 ) { e1.printStackTrace(); }
				catch ( FileNotFoundException e1 ) { e1.printStackTrace(); }
				catch ( IOException e1 ) { e1.printStackTrace(); }
			}
			
			@Override
			public void set_progress_val (int value) {
				super.set_progress_val(value);
				// Integer percent of the work done. For example, 2500 of 10000 gives 25; with
				// _percent at 10, 25 > 20 raises _percent to 20 and prints "(20%)". Because each
				// call moves up at most one step, the printed value lags: the first print needs
				// more than 10 percent, for example 11, and shows 10%. The last figure is the
				// surface's byte estimate in whole MiB.
				int percent = (_progress_val*100)/_progress_max;
				if (percent > _percent+10) {
					_percent += 10;
					System.out.println (_progress_val+" / "+_progress_max+" ("+_percent+"%)"+_dms.guess_byte_size()/(1024*1024));
				}
			}
		};
		// my_run is invoked as a plain method call, so the import runs on the caller's thread and
		// this method returns only after it ends.
		rst_loading_stl.my_run();
		System.out.println ("load and create           = "+sw);
		
		// Arrays and the message depend on the import result. Without success the old static
		// arrays stay as they are.
		if (success.get()) {
			init_arrays();
			System.out.println ("generating lists   = "+sw);
			send_message(new Message(M_LOADED));
		}
		else
			System.out.println ("loading failed");
		System.out.println ("total time          = "+sw);
		
		
	}
	
	/**
	 * Copies the three surface lists into the static arrays in iteration order, so index i holds
	 * the i-th list element. Each array is sized from size() before the copy, so the lists must
	 * not change while it runs.
	 */
	private void init_arrays () {
		MyEditorModel._verts = new LinkedVert [_dms._vlist.size()];
		Iterator <LinkedVert> lvi = _dms._vlist.iterator();
		int vert_idx = 0;
		while (lvi.hasNext()) {
			_verts[vert_idx++] = lvi.next();
		}
		
		MyEditorModel._trias = new LinkedTria [_dms._flist.size()];
		Iterator <LinkedTria> lti = _dms._flist.iterator();
		int tria_idx = 0;
		while (lti.hasNext()) {
			_trias[tria_idx++] = lti.next();
		}
		
		MyEditorModel._edges = new LinkedEdge [_dms._elist.size()];
		Iterator <LinkedEdge> lei = _dms._elist.iterator();
		int edge_idx = 0;
		while (lei.hasNext()) {
			_edges[edge_idx++] = lei.next();
		}
	}
	
	/**
	 * Writes the current surface with DMSurfaceWriter. No message is sent and the model state is
	 * unchanged whether or not the write succeeds.
	 */
	public void save_dms (File f) {
		// A write error is shown to the user.
		try {
			DMSurfaceWriter csw = new DMSurfaceWriter (_dms, f);
			csw.write_data ();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(YDMEditor._win, "Could not save " + f.getAbsolutePath() + ": " + e.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	// Label ----------------------------------------------------------------
	
	public void add_label_to_vert (Label <LinkedVert> label, LinkedVert lv) {
		// Adds the vertex to the label and reports it in a one-element list. The message is sent
		// whether or not the label already held the vertex.
		label.add_element(lv);
		LinkedList <LinkedVert> changed = new LinkedList <> ();
		changed.add(lv);
		send_message(new Message (M_VERT_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * Sends one message for the whole batch instead of one per vertex. The changed list follows
	 * the input order, duplicates included, and an empty input still sends a message with an empty
	 * list.
	 */
	public void add_label_to_verts (Label <LinkedVert> label, LinkedList <LinkedVert> lvs) {
		LinkedList <LinkedVert> changed = new LinkedList <> ();
		Iterator <LinkedVert> lvi = lvs.iterator();
		while (lvi.hasNext()) {
			LinkedVert lv = lvi.next();
			label.add_element(lv);
			changed.add(lv);
		}
		send_message(new Message (M_VERT_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * Every label in the list receives the vertex, yet only one message is sent, naming just that
	 * vertex.
	 */
	public void add_labels_to_vert (LinkedList <Label <LinkedVert>> labels, LinkedVert lv) {
		Iterator <Label <LinkedVert>> label_it = labels.iterator();
		while (label_it.hasNext()) {
			Label <LinkedVert> label = label_it.next();
			label.add_element(lv);
		}

		LinkedList <LinkedVert> changed = new LinkedList <> ();
		changed.add(lv);
		send_message(new Message (M_VERT_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * For each vertex, all labels are applied, so changed holds one entry per vertex however many
	 * labels there are. Any AbstractCollection is accepted, for example the HashSet returned by
	 * get_selected_verts.
	 */
	public void add_labels_to_verts (LinkedList <Label <LinkedVert>> labels, AbstractCollection <LinkedVert> verts) {
		LinkedList <LinkedVert> changed = new LinkedList <> ();
		Iterator <LinkedVert> lvi = verts.iterator();
		while (lvi.hasNext()) {
			LinkedVert lv = lvi.next();
			Iterator <Label <LinkedVert>> label_it = labels.iterator();
			while (label_it.hasNext()) {
				Label <LinkedVert> label = label_it.next();
				label.add_element(lv);
			}
			changed.add(lv);
		}
		send_message(new Message (M_VERT_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * Removal uses the same PRIMITIVES_CHANGED id as adding, so observers cannot tell an add from
	 * a removal by the id and must check the label's contents.
	 */
	public void del_label_from_vert (Label <LinkedVert> label, LinkedVert lv) {
		label.del_element(lv);
		LinkedList <LinkedVert> changed = new LinkedList <> ();
		changed.add(lv);
		send_message(new Message (M_VERT_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * Removes the vertex from each listed label, then reports it once.
	 */
	public void del_labels_from_vert (LinkedList <Label <LinkedVert>> labels, LinkedVert lv) {
		Iterator <Label <LinkedVert>> label_it = labels.iterator();
		while (label_it.hasNext()) {
			Label <LinkedVert> label = label_it.next();
			label.del_element(lv);
		}
		LinkedList <LinkedVert> changed = new LinkedList <> ();
		changed.add(lv);
		send_message(new Message (M_VERT_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * Mirror image of add_labels_to_verts: every label loses each vertex, and one message lists
	 * each vertex once per time it appears in the input.
	 */
	public void del_labels_from_verts (LinkedList <Label <LinkedVert>> labels, AbstractCollection <LinkedVert> verts) {
		LinkedList <LinkedVert> changed = new LinkedList <> ();
		Iterator <LinkedVert> lvi = verts.iterator();
		while (lvi.hasNext()) {
			LinkedVert lv = lvi.next();
			Iterator <Label <LinkedVert>> label_it = labels.iterator();
			while (label_it.hasNext()) {
				Label <LinkedVert> label = label_it.next();
				label.del_element(lv);
			}
			changed.add(lv);
		}
		send_message(new Message (M_VERT_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * The triangle methods up to del_labels_from_trias follow the vertex versions step for step,
	 * using the M_TRIA_* ids.
	 */
	public void add_label_to_tria (Label <LinkedTria> label, LinkedTria lt) {
		label.add_element(lt);
		LinkedList <LinkedTria> changed = new LinkedList <> ();
		changed.add(lt);
		send_message(new Message (M_TRIA_LABEL_PRIMITIVES_CHANGED,changed));
	}

	/**
	 * One message for the whole batch, with triangles in input order.
	 */
	public void add_label_to_trias (Label <LinkedTria> label, LinkedList <LinkedTria> lts) {
		LinkedList <LinkedTria> changed = new LinkedList <> ();
		Iterator <LinkedTria> lti = lts.iterator();
		while (lti.hasNext()) {
			LinkedTria lt = lti.next();
			label.add_element(lt);
			changed.add(lt);
		}
		send_message(new Message (M_TRIA_LABEL_PRIMITIVES_CHANGED,changed));
	}

	public void add_labels_to_tria (LinkedList <Label <LinkedTria>> labels, LinkedTria lt) {
		Iterator <Label <LinkedTria>> label_it = labels.iterator();
		while (label_it.hasNext()) {
			Label <LinkedTria> label = label_it.next();
			label.add_element(lt);
		}
		LinkedList <LinkedTria> changed = new LinkedList <> ();
		changed.add(lt);
		send_message(new Message (M_TRIA_LABEL_PRIMITIVES_CHANGED,changed));
	}

	/**
	 * Nested loop: every label is applied to each triangle, and one entry per triangle goes into
	 * the message.
	 */
	public void add_labels_to_trias (LinkedList <Label <LinkedTria>> labels, AbstractCollection <LinkedTria> lts) {
		LinkedList <LinkedTria> changed = new LinkedList <> ();
		Iterator <LinkedTria> lti = lts.iterator();
		while (lti.hasNext()) {
			LinkedTria lt = lti.next();
			Iterator <Label <LinkedTria>> label_it = labels.iterator();
			while (label_it.hasNext()) {
				Label <LinkedTria> label = label_it.next();
				label.add_element(lt);
			}
			changed.add(lt);
		}
		send_message(new Message (M_TRIA_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * Removes the triangle from one label and reports it with the same id used for adding.
	 */
	public void del_label_from_tria (Label <LinkedTria> label, LinkedTria lt) {
		label.del_element(lt);
		LinkedList <LinkedTria> changed = new LinkedList <> ();
		changed.add(lt);
		send_message(new Message (M_TRIA_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	public void del_labels_from_tria (LinkedList <Label <LinkedTria>> labels, LinkedTria lt) {
		Iterator <Label <LinkedTria>> label_it = labels.iterator();
		while (label_it.hasNext()) {
			Label <LinkedTria> label = label_it.next();
			label.del_element(lt);
		}
		
		LinkedList <LinkedTria> changed = new LinkedList <> ();
		changed.add(lt);
		send_message(new Message (M_TRIA_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * Removes every listed label from each triangle and sends a single message.
	 */
	public void del_labels_from_trias (LinkedList <Label <LinkedTria>> labels, AbstractCollection <LinkedTria> lts) {
		LinkedList <LinkedTria> changed = new LinkedList <> ();
		Iterator <LinkedTria> lti = lts.iterator();
		while (lti.hasNext()) {
			LinkedTria lt = lti.next();
			Iterator <Label <LinkedTria>> label_it = labels.iterator();
			while (label_it.hasNext()) {
				Label <LinkedTria> label = label_it.next();
				label.del_element(lt);
			}
			changed.add(lt);
		}
		send_message(new Message (M_TRIA_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * The edge methods up to del_labels_from_edges follow the vertex versions, using the M_EDGE_*
	 * ids.
	 */
	public void add_label_to_edge (Label <LinkedEdge> label, LinkedEdge le) {
		label.add_element(le);
		LinkedList <LinkedEdge> changed = new LinkedList <> ();
		changed.add(le);
		send_message(new Message (M_EDGE_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * One message for the whole batch, with edges in input order.
	 */
	public void add_label_to_edgess (Label <LinkedEdge> label, LinkedList <LinkedEdge> les) {
		LinkedList <LinkedEdge> changed = new LinkedList <> ();
		Iterator <LinkedEdge> lei = les.iterator();
		while (lei.hasNext()) {
			LinkedEdge le = lei.next();
			label.add_element(le);
			changed.add(le);
		}
		send_message(new Message (M_EDGE_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	public void add_labels_to_edge (LinkedList <Label <LinkedEdge>> labels, LinkedEdge le) {
		Iterator <Label <LinkedEdge>> label_it = labels.iterator();
		while (label_it.hasNext()) {
			Label <LinkedEdge> label = label_it.next();
			label.add_element(le);
		}

		LinkedList <LinkedEdge> changed = new LinkedList <> ();
		changed.add(le);
		send_message(new Message (M_EDGE_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * Every label is applied to each edge, and the message lists each edge once per appearance in
	 * the input.
	 */
	public void add_labels_to_edges (LinkedList <Label <LinkedEdge>> labels, AbstractCollection <LinkedEdge> edges) {
		LinkedList <LinkedEdge> changed = new LinkedList <> ();
		Iterator <LinkedEdge> lei = edges.iterator();
		while (lei.hasNext()) {
			LinkedEdge le = lei.next();
			Iterator <Label <LinkedEdge>> label_it = labels.iterator();
			while (label_it.hasNext()) {
				Label <LinkedEdge> label = label_it.next();
				label.add_element(le);
			}
			changed.add(le);
		}
		send_message(new Message (M_EDGE_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * Removes the edge from one label and reports it with the same id used for adding.
	 */
	public void del_label_from_edge (Label <LinkedEdge> label, LinkedEdge le) {
		label.del_element(le);
		LinkedList <LinkedEdge> changed = new LinkedList <> ();
		changed.add(le);
		send_message(new Message (M_EDGE_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	public void del_labels_from_edge (LinkedList <Label <LinkedEdge>> labels, LinkedEdge le) {
		Iterator <Label <LinkedEdge>> label_it = labels.iterator();
		while (label_it.hasNext()) {
			Label <LinkedEdge> label = label_it.next();
			label.del_element(le);
		}
		LinkedList <LinkedEdge> changed = new LinkedList <> ();
		changed.add(le);
		send_message(new Message (M_EDGE_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * Removes every listed label from each edge and sends a single message.
	 */
	public void del_labels_from_edges (LinkedList <Label <LinkedEdge>> labels, AbstractCollection <LinkedEdge> edges) {
		LinkedList <LinkedEdge> changed = new LinkedList <> ();
		Iterator <LinkedEdge> lei = edges.iterator();
		while (lei.hasNext()) {
			LinkedEdge le = lei.next();
			Iterator <Label <LinkedEdge>> label_it = labels.iterator();
			while (label_it.hasNext()) {
				Label <LinkedEdge> label = label_it.next();
				label.del_element(le);
			}
			changed.add(le);
		}
		send_message(new Message (M_EDGE_LABEL_PRIMITIVES_CHANGED,changed));
	}
	
	/**
	 * Selects the label map by comparing the class object. Any type other than LinkedVert or
	 * LinkedTria, null included, falls into the edge branch. The new label is stored under its own
	 * get_id and sent as the payload.
	 */
	public void create_label (String id, Color col, Class <?> type) {
		if (type == LinkedVert.class) {
			Label <LinkedVert> label = new Label <> (id,col);
			_dms._vert_labels.put(label.get_id(), label);
			send_message(new Message (M_VERT_LABEL_CREATED,label));
		}
		else if (type == LinkedTria.class) {
			Label <LinkedTria> label = new Label <> (id,col);
			_dms._tria_labels.put(label.get_id(), label);
			send_message(new Message (M_TRIA_LABEL_CREATED,label));
		}
		else {
			Label <LinkedEdge> label = new Label <> (id,col);
			_dms._edge_labels.put(label.get_id(), label);
			send_message(new Message (M_EDGE_LABEL_CREATED,label));
		}
	}
	
	/**
	 * old_id must name an existing label of the given type. The colour is always updated. On a
	 * rename the entry is removed under the old key and stored again under the new one, so the map
	 * key stays equal to the label's id. One attributes message is sent in both cases.
	 */
	public void change_label (String old_id, String new_id, Color col, Class <?> type) {
		if (type == LinkedVert.class) {
			Label <LinkedVert> label = _dms._vert_labels.get(old_id);
			label.set_color(col);
			if (!new_id.equals(old_id)) {
				_dms._vert_labels.remove(old_id);
				label.set_id(new_id);
				_dms._vert_labels.put(new_id, label);
			}
			send_message(new Message (M_VERT_LABEL_ATTRIBUTES_CHANGED,label));
		}
		else if (type == LinkedTria.class) {
			Label <LinkedTria> label = _dms._tria_labels.get(old_id);
			label.set_color(col);
			if (!new_id.equals(old_id)) {
				_dms._tria_labels.remove(old_id);
				label.set_id(new_id);
				_dms._tria_labels.put(new_id, label);
			}
			send_message(new Message (M_TRIA_LABEL_ATTRIBUTES_CHANGED,label));
		}
		else {
			Label <LinkedEdge> label = _dms._edge_labels.get(old_id);
			label.set_color(col);
			if (!new_id.equals(old_id)) {
				_dms._edge_labels.remove(old_id);
				label.set_id(new_id);
				_dms._edge_labels.put(new_id, label);
			}
			send_message(new Message (M_EDGE_LABEL_ATTRIBUTES_CHANGED,label));
		}
	}

	/**
	 * get_instance().get_dms() is the same surface as _dms. For each label the map entry is
	 * removed and the message is sent before clear, so observers handling M_VERT_LABEL_DELETED
	 * still see which vertices the label held.
	 */
	public void delete_vert_labels (LinkedList <Label <LinkedVert>> labels) {
		DMSurface dms = get_instance().get_dms();
		Iterator <Label <LinkedVert>> label_it = labels.iterator();
		while (label_it.hasNext()) {
			Label <LinkedVert> label = label_it.next();
			dms._vert_labels.remove(label.get_id());
			send_message(new Message (M_VERT_LABEL_DELETED,label));
			label.clear();
		}
	}


	/**
	 * Same order as for vertex labels: remove, notify, then clear the elements.
	 */
	public void delete_tria_labels (LinkedList <Label <LinkedTria>> labels) {
		DMSurface dms = get_instance().get_dms();
		Iterator <Label <LinkedTria>> label_it = labels.iterator();
		while (label_it.hasNext()) {
			Label <LinkedTria> label = label_it.next();
			dms._tria_labels.remove(label.get_id());
			send_message(new Message (M_TRIA_LABEL_DELETED,label));
			label.clear();
		}
	}
	
	/**
	 * Same order as for vertex labels, for edge labels.
	 */
	public void delete_edge_labels (LinkedList <Label <LinkedEdge>> labels) {
		DMSurface dms = get_instance().get_dms();
		Iterator <Label <LinkedEdge>> label_it = labels.iterator();
		while (label_it.hasNext()) {
			Label <LinkedEdge> label = label_it.next();
			dms._edge_labels.remove(label.get_id());
			send_message(new Message (M_EDGE_LABEL_DELETED,label));
			label.clear();
		}
	}
	
	
	// Selection -----------------------------------------------------------
	
	
	public boolean add_or_remove_selected_vert (LinkedVert lv) {
		// Toggles one vertex and returns true if it is selected afterwards. The message lists only
		// that vertex.
		boolean added;
		if (_selected_verts.contains(lv)) {
			_selected_verts.remove(lv);
			added = false;
		}
		else {
			_selected_verts.add(lv);
			added = true;
		}
		LinkedList <LinkedVert> verts = new LinkedList <> ();
		verts.add(lv);
		send_message(new Message (M_VERT_SEL_CHANGED,verts));
		return added;
	}
	
	/**
	 * Replaces the whole selection with lv. The message lists the previous selection and then lv,
	 * so observers can redraw both the deselected and the new element. For example, with {a,b}
	 * selected, selecting c sends [a,b,c]; if lv was already selected it appears twice.
	 */
	public void select_vert (LinkedVert lv) {
		LinkedList <LinkedVert> verts = new LinkedList <> ();
		verts.addAll(_selected_verts);

		_selected_verts.clear();
		_selected_verts.add(lv);

		verts.add(lv);
		
		send_message(new Message (M_VERT_SEL_CHANGED,verts));
	}
	
	/**
	 * Callers receive the live set. Changes made through it send no message.
	 */
	public HashSet <LinkedVert> get_selected_verts () {
		return _selected_verts;
	}
	
	/**
	 * Toggle for triangles, with the same return value and message rule as for vertices.
	 */
	public boolean add_or_remove_selected_tria (LinkedTria lt) {
		boolean added;
		if (_selected_trias.contains(lt)) {
			_selected_trias.remove(lt);
			added = false;
		}
		else {
			_selected_trias.add(lt);
			added = true;
		}
		LinkedList <LinkedTria> trias = new LinkedList <> ();
		trias.add(lt);
		send_message(new Message (M_TRIA_SEL_CHANGED,trias));
		return added;
	}
	
	/**
	 * As select_vert: old selection plus lt in the message.
	 */
	public void select_tria (LinkedTria lt) {
		LinkedList <LinkedTria> trias = new LinkedList <> ();
		trias.addAll(_selected_trias);

		_selected_trias.clear();
		_selected_trias.add(lt);

		trias.add(lt);
		
		send_message(new Message (M_TRIA_SEL_CHANGED,trias));
	}
	
	/**
	 * The message lists exactly the vertices just deselected; with an empty selection it is an
	 * empty list.
	 */
	public void clear_selected_verts () {
		LinkedList <LinkedVert> verts = new LinkedList <> ();
		verts.addAll(_selected_verts);
		_selected_verts.clear();
		send_message(new Message (M_VERT_SEL_CHANGED,verts));
	}
	
	/**
	 * Same as for vertices: the message names the triangles that were deselected.
	 */
	public void clear_selected_trias () {
		LinkedList <LinkedTria> trias = new LinkedList <> ();
		trias.addAll(_selected_trias);
		_selected_trias.clear();
		send_message(new Message (M_TRIA_SEL_CHANGED,trias));
	}
	
	/**
	 * Same as for vertices: the message names the edges that were deselected.
	 */
	public void clear_selected_edges () {
		LinkedList <LinkedEdge> edges = new LinkedList <> ();
		edges.addAll(_selected_edges);
		_selected_edges.clear();
		send_message(new Message (M_EDGE_SEL_CHANGED,edges));
	}
	
	/**
	 * Flips every vertex of the surface list, so the message names all vertices. For example, list
	 * {a,b,c} with {b} selected ends with {a,c}. Selected vertices that are not in _vlist stay
	 * selected.
	 */
	public void invert_selected_verts () {
		Iterator <LinkedVert> lvi = _dms._vlist.iterator();
		while (lvi.hasNext()) {
			LinkedVert lv = lvi.next();
			if (_selected_verts.contains(lv))
				_selected_verts.remove (lv);
			else 
				_selected_verts.add (lv);
		}
		LinkedList <LinkedVert> verts = new LinkedList <> ();
		verts.addAll(_dms._vlist);
		send_message(new Message (M_VERT_SEL_CHANGED,verts));
	}
	
	/**
	 * Flips every face in _flist and reports all of them.
	 */
	public void invert_selected_trias () {
		Iterator <LinkedTria> lti = _dms._flist.iterator();
		while (lti.hasNext()) {
			LinkedTria lt = lti.next();
			if (_selected_trias.contains(lt))
				_selected_trias.remove (lt);
			else 
				_selected_trias.add (lt);
		}
		LinkedList <LinkedTria> trias = new LinkedList <> ();
		trias.addAll(_dms._flist);
		send_message(new Message (M_TRIA_SEL_CHANGED,trias));
	}
	
	/**
	 * Flips every edge in _elist and reports all of them.
	 */
	public void invert_selected_edges () {
		Iterator <LinkedEdge> lei = _dms._elist.iterator();
		while (lei.hasNext()) {
			LinkedEdge le = lei.next();
			if (_selected_edges.contains(le))
				_selected_edges.remove (le);
			else 
				_selected_edges.add (le);
		}
		LinkedList <LinkedEdge> edges = new LinkedList <> ();
		edges.addAll(_dms._elist);
		send_message(new Message (M_EDGE_SEL_CHANGED,edges));
	}
	
	/**
	 * Replaces the selection with the label's elements, keeping each one from the iterator only if
	 * label.contains also reports it. The message holds the old selection followed by the new one,
	 * so elements in both appear twice.
	 */
	public void select_verts_from_label (Label <LinkedVert> label) {
		LinkedList <LinkedVert> verts = new LinkedList <> ();
		verts.addAll(_selected_verts);

		_selected_verts.clear();
		Iterator <LinkedVert> lvi = label.get_elements_iterator();
		while (lvi.hasNext()) {
			LinkedVert lv = lvi.next();
			if (label.contains(lv))
				_selected_verts.add(lv);
		}
		
		verts.addAll(_selected_verts);
		send_message(new Message (M_VERT_SEL_CHANGED,verts));
	}
	
	/**
	 * As select_verts_from_label, for triangles.
	 */
	public void select_trias_from_label (Label <LinkedTria> label) {
		LinkedList <LinkedTria> trias = new LinkedList <> ();
		trias.addAll(_selected_trias);

		_selected_trias.clear();
		Iterator <LinkedTria> lti = label.get_elements_iterator();
		while (lti.hasNext()) {
			LinkedTria lt = lti.next();
			if (label.contains(lt))
				_selected_trias.add(lt);
		}
		
		trias.addAll(_selected_trias);
		send_message(new Message (M_TRIA_SEL_CHANGED,trias));
	}
	
	/**
	 * As select_verts_from_label, for edges.
	 */
	public void select_edges_from_label (Label <LinkedEdge> label) {
		LinkedList <LinkedEdge> edges = new LinkedList <> ();
		edges.addAll(_selected_edges);

		_selected_edges.clear();
		Iterator <LinkedEdge> lei = label.get_elements_iterator();
		while (lei.hasNext()) {
			LinkedEdge le = lei.next();
			if (label.contains(le))
				_selected_edges.add(le);
		}
		
		edges.addAll(_selected_edges);
		send_message(new Message (M_EDGE_SEL_CHANGED,edges));
	}
	
	/**
	 * An edge counts as a border of the labelled region unless it has exactly two faces and both,
	 * or neither, carry the label. For example, faces t1 labelled and t2 not gives num 1, so the
	 * edge is added; both labelled gives 2 and neither gives 0, so it is not added. An edge with
	 * one face or with three or more faces is always added.
	 */
	private void add_if_border (LinkedEdge le, Label <LinkedTria> label, HashSet <LinkedEdge> selected_edges) {
		boolean border = true;
		if (le._fp.size() == 2) {
			LinkedTria lt1 = le._fp.getFirst();
			LinkedTria lt2 = le._fp.getLast();
			int num = 0;
			if (label.contains(lt1))
				num++;
			if (label.contains(lt2))
				num++;
			border = num == 1;
		}

		if (border)
			selected_edges.add (le);
	}
	
	/**
	 * Replaces the edge selection with the border edges of the triangles in the label. An edge
	 * shared by two labelled triangles is tested twice, and the set keeps at most one copy.
	 */
	public void select_border_edges_of (Label <LinkedTria> label) {
		LinkedList <LinkedEdge> edges = new LinkedList <> ();
		edges.addAll(_selected_edges);

		_selected_edges.clear();
		// alle Dreiecke mit entsprechendem Label durchgehen
		Iterator <LinkedTria> lti = label.get_elements_iterator();
		while (lti.hasNext()) {
			LinkedTria lt = lti.next();
			add_if_border (lt._ab, label, _selected_edges);
			add_if_border (lt._bc, label, _selected_edges);
			add_if_border (lt._ca, label, _selected_edges);
		}
		
		edges.addAll(_selected_edges);
		send_message(new Message (M_EDGE_SEL_CHANGED,edges));
	}
	
	
	/**
	 * Live set, as for vertices.
	 */
	public HashSet <LinkedTria> get_selected_trias () {
		return _selected_trias;
	}
	
	/**
	 * Toggle for edges, with the same return value and message rule as for vertices.
	 */
	public boolean add_or_remove_selected_edge (LinkedEdge le) {
		boolean added;
		if (_selected_edges.contains(le)) {
			_selected_edges.remove(le);
			added = false;
		}
		else {
			_selected_edges.add(le);
			added = true;
		}
		LinkedList <LinkedEdge> edges = new LinkedList <> ();
		edges.add(le);
		send_message(new Message (M_EDGE_SEL_CHANGED,edges));
		return added;
	}
	
	/**
	 * As select_vert: old selection plus le in the message.
	 */
	public void select_edge (LinkedEdge le) {
		LinkedList <LinkedEdge> edges = new LinkedList <> ();
		edges.addAll(_selected_edges);

		_selected_edges.clear();
		_selected_edges.add(le);

		edges.add(le);
		
		send_message(new Message (M_EDGE_SEL_CHANGED,edges));
	}
	
	/**
	 * Live set, as for vertices.
	 */
	public HashSet <LinkedEdge> get_selected_edges () {
		return _selected_edges;
	}
	

	// Communication -------------------------------------------------------
	
	public void geometry_changed () {
		// Only notifies observers. The static arrays and the selection sets are not rebuilt here.
		send_message(new Message(M_GEOMETRY_CHANGE));
	}
	
	public void edge_flip (LinkedEdge common_edge) {
		// Only notifies observers, passing the edge. The surface itself is not changed by this
		// method.
		send_message(new Message(M_EDGE_FLIP,common_edge));
	}

	/**
	 * setChanged comes before notifyObservers on every send, following the Observable-style
	 * protocol in which notifyObservers only informs observers after the changed flag is set.
	 */
	private void send_message (Message m) {
		setChanged();
		notifyObservers(m);
	}

	
}
