/*
 * Deforms a triangle surface step by step: registered forces are computed per vertex, edge and
 * triangle, averaged onto each vertex, applied to the surface, and then normals are recomputed and
 * mesh adjusters run. calc repeats do_step until an abort criterion fires, and tells notifications
 * at start, at each step's begin and end, and at finish. init must set the surface before calc,
 * because every method, even the log helpers, reads it. Within a step, each element is tagged with
 * its list position so that forces on a vertex's incident edges and triangles can be looked up in
 * the per-step force arrays.
 */
package main.seggen.dm;

import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Vector3d;

import main.YaDiV;
import main.seggen.dm.common.abortCriteria.YaDiVThreadAborter;
import main.seggen.dm.common.notifications.YaDiVProgressBar;
import main.seggen.dm.forces.IBulkEdgeForce;
import main.seggen.dm.forces.IBulkTriaForce;
import main.seggen.dm.forces.IBulkVertForce;
import main.seggen.dm.forces.IGlobalForceModification;
import main.seggen.dm.forces.ISingleEdgeForce;
import main.seggen.dm.forces.ISingleForce;
import main.seggen.dm.forces.ISingleTriaForce;
import main.seggen.dm.forces.ISingleVertForce;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.userdata.FixedData;
import main.seggen.dm.surface.userdata.NormalData;

import misc.StopWatch;
import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class DeformableModel {
	/**
	 * Single forces are evaluated one element at a time inside do_step; bulk forces get whole
	 * element arrays at once and return one vector per element.
	 */
	LinkedList<ISingleVertForce> single_vert_forces;
	LinkedList<ISingleEdgeForce> single_edge_forces;
	LinkedList<ISingleTriaForce> single_tria_forces;
	LinkedList<IBulkVertForce> bulk_vert_forces;
	LinkedList<IBulkEdgeForce> bulk_edge_forces;
	LinkedList<IBulkTriaForce> bulk_tria_forces;
	LinkedList<IAbortCriterion> abort_criteria;
	LinkedList<INotification> notifications;
	LinkedList<ISurfaceAdjuster> adjusters;
	/**
	 * Optional per-element scale applied to summed forces; null leaves forces unscaled.
	 */
	IGlobalForceModification globalForceModification;
	/**
	 * Step number handed to every force, criterion and notification; init sets the start value and
	 * do_step increments it after each step.
	 */
	int step = 0;
	/**
	 * Filled by calc from the surface's "internal.fixed" labels and read by do_step only when
	 * fixation is in use.
	 */
	Label<LinkedVert> fixed_vert_label;
	Label<LinkedEdge> fixed_edge_label;
	Label<LinkedTria> fixed_tria_label;
	public DMSurface surface;

	/**
	 * Starts with empty component lists and no surface; init must follow before calc.
	 */
	public DeformableModel() {
		single_vert_forces = new LinkedList<ISingleVertForce>();
		single_edge_forces = new LinkedList<ISingleEdgeForce>();
		single_tria_forces = new LinkedList<ISingleTriaForce>();
		bulk_vert_forces = new LinkedList<IBulkVertForce>();
		bulk_edge_forces = new LinkedList<IBulkEdgeForce>();
		bulk_tria_forces = new LinkedList<IBulkTriaForce>();
		abort_criteria = new LinkedList<IAbortCriterion>();
		notifications = new LinkedList<INotification>();
		adjusters = new LinkedList<ISurfaceAdjuster>();
	}

	public int get_step() {
		return step;
	}

	/**
	 * Replaces the surface and start step but keeps all registered components.
	 */
	public void init(DMSurface sph, int start_step) {
		surface = sph;
		step = start_step;
	}

	/**
	 * A component implementing several roles is registered in each matching list; one implementing
	 * none is ignored.
	 */
	public void addComponent(IDMComponent comp) {
		if (comp instanceof IForce)
			add_force((IForce) comp);
		if (comp instanceof IAbortCriterion)
			add_abort_criterion((IAbortCriterion) comp);
		if (comp instanceof INotification)
			add_notification((INotification) comp);
		if (comp instanceof ISurfaceAdjuster)
			add_adjuster((ISurfaceAdjuster) comp);
	}

	/**
	 * Each force lands in at most one list: vertex is checked before edge before triangle, so a
	 * force implementing two kinds is stored only under the first; anything not single is tested
	 * against the bulk kinds, and a force matching none is dropped.
	 */
	public void add_force(IForce force) {
		if (force instanceof ISingleForce) {
			if (force instanceof ISingleVertForce)
				single_vert_forces.add((ISingleVertForce)force);
			else if (force instanceof ISingleEdgeForce)
				single_edge_forces.add((ISingleEdgeForce)force);
			else if (force instanceof ISingleTriaForce)
				single_tria_forces.add((ISingleTriaForce)force);
		} else {
			if (force instanceof IBulkVertForce)
				bulk_vert_forces.add((IBulkVertForce)force);
			else if (force instanceof IBulkEdgeForce)
				bulk_edge_forces.add((IBulkEdgeForce)force);
			else if (force instanceof IBulkTriaForce)
				bulk_tria_forces.add((IBulkTriaForce)force);
		}
	}

	public void add_abort_criterion(IAbortCriterion abort_criterion) {
		abort_criteria.add(abort_criterion);
	}

	public void add_notification(INotification notification) {
		notifications.add(notification);
	}

	public void add_adjuster(ISurfaceAdjuster adjuster) {
		adjusters.add(adjuster);
	}

	public void setGlobalForceModification(IGlobalForceModification forceModification) {
		globalForceModification = forceModification; 
	}

	/**
	 * Runs one deformation step; the order below matters, since forces must all be computed before
	 * any vertex moves.
	 */
	public void do_step(boolean uses_fixation) {
		StopWatch sw = new StopWatch(true);
		// init force arrays
		Vector3d[] calced_vert_forces = new Vector3d[surface._vlist.size()];
		for(int c=0; c<surface._vlist.size(); c++)
			calced_vert_forces[c] = new Vector3d();
		Vector3d[] calced_edge_forces = new Vector3d[surface._elist.size()];
		for(int c=0; c<surface._elist.size(); c++)
			calced_edge_forces[c] = new Vector3d();
		Vector3d[] calced_tria_forces = new Vector3d[surface._flist.size()];
		for(int c=0; c<surface._flist.size(); c++)
			calced_tria_forces[c] = new Vector3d();
		Vector3d[] calced_combined_forces = new Vector3d[surface._vlist.size()];
		for(int c=0; c<surface._vlist.size(); c++)
			calced_combined_forces[c] = new Vector3d();
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 01: ", sw, " (initializing arrays)"));
		sw.reset();
		
		// create/check fixation/normal arrays
		LinkedTria[] trias = new LinkedTria[surface._flist.size()];
		LinkedEdge[] edges = new LinkedEdge[surface._elist.size()];
		LinkedVert[] verts = new LinkedVert[surface._vlist.size()];
		boolean[] fixed_verts = new boolean[surface._vlist.size()];
		boolean[] fixed_edges = new boolean[surface._elist.size()];
		boolean[] fixed_trias = new boolean[surface._flist.size()];
		Vector3d[] tria_normals = new Vector3d[surface._flist.size()];
		Vector3d[] edge_normals = new Vector3d[surface._elist.size()];
		Vector3d[] vert_normals = new Vector3d[surface._vlist.size()];
		// Each element gets a fresh MyIndexData holding its position, replacing last step's, so
		// the combine pass can map a vertex's neighbouring edges and triangles back to array
		// slots.
		Iterator<LinkedVert> lvi = surface._vlist.iterator(); 
		int idx = 0;
		while(lvi.hasNext()) {
			verts[idx] = lvi.next();
			verts[idx].set_user_data(MyIndexData._DATA_ID, new MyIndexData(idx));
			// The && leaves the label untouched when fixation is off.
			if(uses_fixation && fixed_vert_label.contains(verts[idx]))
				fixed_verts[idx] = true;
			else
				fixed_verts[idx] = false;
			// The normal vector reference is shared with the element's NormalData, not copied.
			vert_normals[idx] = ((NormalData)verts[idx]
			                                       .get_user_data(NormalData._DATA_ID)).normal;
			idx++;
		}
		Iterator<LinkedEdge> lei = surface._elist.iterator(); 
		idx = 0;
		while(lei.hasNext()) {
			edges[idx] = lei.next();
			edges[idx].set_user_data(MyIndexData._DATA_ID, new MyIndexData(idx));
			if(uses_fixation && fixed_edge_label.contains(edges[idx]))
				fixed_edges[idx] = true;
			else
				fixed_edges[idx] = false;
			edge_normals[idx] = ((NormalData)edges[idx]
			                                        .get_user_data(NormalData._DATA_ID)).normal;
			idx++;
		}
		Iterator<LinkedTria> lti = surface._flist.iterator(); 
		idx = 0;
		while(lti.hasNext()) {
			trias[idx] = lti.next();
			trias[idx].set_user_data(MyIndexData._DATA_ID, new MyIndexData(idx));
			if(uses_fixation && fixed_tria_label.contains(trias[idx]))
				fixed_trias[idx] = true;
			else
				fixed_trias[idx] = false;
			tria_normals[idx] = ((NormalData)trias[idx]
			                                         .get_user_data(NormalData._DATA_ID)).normal;
			idx++;
		}
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 02: ", sw, " (creating fixed + normal arrays)"));
		sw.reset();
		
		// tell notifications step begins
		for(INotification vis : notifications)
			vis.begin_step(surface, step);
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 03: ", sw));
		sw.reset();
		
		// calc single vert forces
		for (int c=0; c<surface._vlist.size(); c++) {
			// A fixed element keeps its zero vector, so it does not move.
			if(fixed_verts[c])
				continue;					// stay where you are
			Vector3d res = calced_vert_forces[c];
			for(ISingleVertForce vforce : single_vert_forces) {
				res.add(vforce.getForce(surface, verts[c], vert_normals[c], step));
			}
		}
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 04: ", sw, " (calculating single vert forces"));
		sw.reset();
		
		// calc single edge forces
		for (int c=0; c<surface._elist.size(); c++) {
			if(fixed_edges[c])
				continue;					// stay where you are
			Vector3d res = calced_edge_forces[c];
			for (ISingleEdgeForce eforce: single_edge_forces) {
				res.add(eforce.getForce(surface, edges[c], edge_normals[c], step));						
			}
		}
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 05: ", sw, " (calculating single edge forces"));
		sw.reset();
		
		// calc single tria forces
		for (int c=0; c<surface._flist.size(); c++) {
			if(fixed_trias[c])
				continue;					// stay where you are
			Vector3d res = calced_tria_forces[c];
			for (ISingleTriaForce tforce: single_tria_forces) {
				res.add(tforce.getForce(surface, trias[c], tria_normals[c], step));					
			}
		}
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 06: ", sw, " (calculating single face forces"));
		sw.reset();
		
		// calc bulk vert forces
		Vector3d[] res;
		// Bulk results are summed without masking fixed elements; bulk forces receive the fixed
		// flags and must honour them themselves.
		for (IBulkVertForce bvf : bulk_vert_forces) {
			res = bvf.getForce(surface, verts, vert_normals, fixed_verts, step);	
			for (int i=0; i<res.length; i++)
				calced_vert_forces[i].add(res[i]);
		}
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 07: ", sw, " (bulk vert forces"));
		sw.reset();

		// calc bulk edge forces
		for (IBulkEdgeForce bef : bulk_edge_forces) {
			res = bef.getForce(surface, edges, edge_normals, fixed_edges, step);	
			for (int i=0; i<res.length; i++)
				calced_edge_forces[i].add(res[i]);
		}
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 08: ", sw, " (bulk edge forces"));
		sw.reset();
		
		// calc bulk tria forces
		for (IBulkTriaForce btf : bulk_tria_forces) {
			res = btf.getForce(surface, trias, tria_normals, fixed_trias, step);	
			for (int i=0; i<res.length; i++)
				calced_tria_forces[i].add(res[i]);
		}
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 09: ", sw, " (bulk tria forces"));
		sw.reset();
		
		// force modification
		if (globalForceModification != null) {
			// The modifier scales the full sum of single and bulk forces; a modifier of 0.5 turns
			// (2,0,0) into (1,0,0).
			for(int c=0; c<surface._vlist.size(); c++) {
				if(fixed_verts[c])
					continue;					// stay where you are
				calced_vert_forces[c].scale(
						globalForceModification.getModifier(surface, verts[c], step));
			}
			for(int c=0; c<surface._elist.size(); c++) {
				if(fixed_edges[c])
					continue;					// stay where you are
				calced_edge_forces[c].scale(globalForceModification.getModifier(surface, edges[c], step));
			}
			for(int c=0; c<surface._flist.size(); c++) {
				if(fixed_trias[c])
					continue;					// stay where you are
				calced_tria_forces[c].scale(globalForceModification.getModifier(surface, trias[c], step));
			}
		}
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 10: ", sw, " (global force modifications)"));
		sw.reset();
		
		// combine forces
		lvi = surface._vlist.iterator(); 
		idx = 0;
		Vector3d temp_res;
		// Reused scratch vector; it is zeroed before each sum and its value copied into temp_res
		// by add.
		Vector3d result = new Vector3d();
		while(lvi.hasNext()) {
			LinkedVert lv = lvi.next();
			// Same test that built fixed_verts, and the list is walked in the same order, so idx
			// matches the earlier arrays.
			if(uses_fixation && fixed_vert_label.contains(lv))
				calced_combined_forces[idx] = new Vector3d();
			else {
				temp_res = new Vector3d();
				temp_res.add(calced_vert_forces[((MyIndexData)lv.
						get_user_data(MyIndexData._DATA_ID))._i]);
				// The size check avoids dividing by zero for a vertex without incident edges.
				if (lv._ep.size() > 0) {
					result.set(0.0,0.0,0.0);
					for(LinkedEdge le : lv._ep)
						result.add(calced_edge_forces[((MyIndexData)le.
								get_user_data(MyIndexData._DATA_ID))._i]);
					result.scale(1.0/lv._ep.size());
					temp_res.add(result);
				}
				if (lv._fp.size() > 0) {
					result.set(0.0,0.0,0.0);
					for(LinkedTria lt : lv._fp)
						result.add(calced_tria_forces[((MyIndexData)lt.
								get_user_data(MyIndexData._DATA_ID))._i]);
					result.scale(1.0/lv._fp.size());
					temp_res.add(result);
				}
				calced_combined_forces[idx] = temp_res;
			}
			idx++;
		}
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 11: ", sw, " (applying foces without vertex changes)"));
		sw.reset();
		
		// move vertices
		lvi = surface._vlist.iterator(); 
		idx = 0;
		while(lvi.hasNext()) {
			LinkedVert lv = lvi.next();
			surface.addToVertexPosition(lv, calced_combined_forces[idx++], step);
		}
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 12: ", sw, " (moving vertices)"));
		sw.reset();
		
		// calc normals
		surface.calc_normals();
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 13: ", sw, " calculating normals)"));
		sw.reset();
		
		// tell visualization(s): finished observation
		for(INotification vis : notifications)
			vis.calculated_forces(surface, step, calced_vert_forces, calced_edge_forces, 
					calced_tria_forces, calced_combined_forces);
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 14: ", sw, " (calling calculated_forces notifications)"));
		sw.reset();
		
		//	mesh adjustments
		for (ISurfaceAdjuster adjuster : adjusters) {
			StopWatch sw2 = new StopWatch(true);
			adjuster.adjust_mesh(surface);
			surface.calc_normals();
			YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw(adjuster.getName() + ": ", sw2));
		}
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 15: ", sw, " (adjusting meshes)"));
		sw.reset();
		
		// tell notifications step finished
		for(INotification vis : notifications) {
			StopWatch sw2 = new StopWatch(true);
			vis.end_step(surface, step);
			YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw(vis + " -> ", sw2));
		}
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("do_step 16: ", sw, " (calling end_step notifications)"));
		sw.reset();
		
		// Incremented after end_step, so notifications saw the step just computed while abort
		// criteria in calc see the next number.
		++step;
	}

	/**
	 * Runs steps until an abort criterion fires; at least one step always runs, and calc only
	 * returns once some criterion returns true.
	 */
	public void calc() {
		StopWatch sw = new StopWatch(true);
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("calc started"));
		
		// init fixation label
		fixed_vert_label = surface._vert_labels.get("internal.fixed");
		fixed_edge_label = surface._edge_labels.get("internal.fixed");
		fixed_tria_label = surface._tria_labels.get("internal.fixed");
		
		// check whether any vertex carries fixation data
		boolean uses_fixation = false;
		// One vertex carrying FixedData is enough to turn fixation on for the whole run.
		for(LinkedVert lv : surface._vlist)
			if(lv.get_user_data(FixedData._DATA_ID) != null) {
				uses_fixation = true;
				break;
			}
		
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("calc 1: ", sw));
		// tell visualization(s): going in
		for(INotification vis : notifications)
			vis.will_start(surface);
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("calc 2: ", sw, " (calling will start notifications)"));
		boolean abort;
		// Counts iterations for the log only; step may start elsewhere via init.
		int i=0;
		do {
			YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("calc 3 (step " + (i++) + "):", sw));
			do_step(uses_fixation);
			abort = false;
			// The first criterion returning true ends the loop; later ones are not asked.
			for(IAbortCriterion crit : abort_criteria) {
				if(crit.check_abort(surface, step)) {
					abort = true;
					break;
				}
			}
		} while (!abort);

		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("calc 4:", sw));
		// tell notifications that its over
		for(INotification vis : notifications)
			vis.did_end(surface, step);
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, getLogSw("calc 5: ", sw, " (did_end notifcations)"));
	}
	
	/**
	 * Drops every YaDiVThreadAborter and YaDiVProgressBar; matches are collected first and removed
	 * afterwards so the lists are not changed while being iterated, and each collected entry
	 * removes one occurrence, covering duplicates.
	 */
	public void removeThreadReferences() {
		LinkedList<IAbortCriterion> ac = new LinkedList<IAbortCriterion>();
		LinkedList<INotification> no = new LinkedList<INotification>();
		for (IAbortCriterion acr : abort_criteria)
			if (acr instanceof YaDiVThreadAborter)
				ac.add(acr);
		for (INotification not : notifications)
			if (not instanceof YaDiVProgressBar)
				no.add(not);
		for (IAbortCriterion acr : ac)
			abort_criteria.remove(acr);
		for (INotification not : no)
			notifications.remove(not);
	}


	/**
	 * Prefixes the surface name, so surface must be set before any log call.
	 */
	protected String getLogSw(String pre, StopWatch sw, String post) {
		return "(" + surface._name + ") " + pre + sw + post;
	}
	protected String getLogSw(String pre, StopWatch sw) {
		return "(" + surface._name + ") " + pre + sw;
	}
	protected String getLogSw(String post) {
		return "(" + surface._name + ") " + post;
	}
}
