/*
 * A labelled linked triangle surface that reports its changes to a list of user data handlers.
 * Construction installs a NormalDataHandler and the shared IndexDataHandler. didLoad then calls
 * didInit on every handler and sets _initialized; only after that do added or deleted vertices,
 * edges and faces, and vertex moves, notify the handlers. Adjuster runs and named transformations
 * are bracketed by start/end and will/did calls that are forwarded to every handler. calc_normals
 * fills the NormalData attached to faces, vertices and edges.
 */
package main.seggen.dm.surface;

import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.seggen.dm.ISurfaceAdjuster;
import main.seggen.dm.surface.userdata.IndexDataHandler;
import main.seggen.dm.surface.userdata.NormalData;
import main.seggen.dm.surface.userdata.NormalDataHandler;

import misc.Voxel;
import misc.linkedsurface.LabeledLTS;
import misc.linkedsurface.LinkedTriaSurface;

public class DMSurface extends LabeledLTS{
	
	/**
	 * Handlers are notified in insertion order; the constructors and clearUserDataHandler put the
	 * normal and index handlers first.
	 */
	private LinkedList<IUserDataHandler> _user_object_handler;

	/**
	 * False until didLoad; while it is false, mesh edits are not forwarded to the handlers.
	 */
	private boolean _initialized;

	public String _type;
	
	public Voxel _center;

	public String _name;
	
	public DMSurface(){
		_type ="";
		_name = "";
		_initialized = false;
		_user_object_handler  = new LinkedList<IUserDataHandler>();
		_user_object_handler.add(new NormalDataHandler());
		_user_object_handler.add(IndexDataHandler.getInstance());
	}
	
	/**
	 * Copies the geometry of lts: each vertex position is added, then each face is built from the
	 * vertices that add_vert returns for its three corner positions. Handlers are not notified,
	 * because _initialized is still false.
	 */
	public DMSurface(LinkedTriaSurface lts){
		_type ="";
		_name = "";
		_initialized = false;
		_user_object_handler  = new LinkedList<IUserDataHandler>();
		_user_object_handler.add(new NormalDataHandler());
		_user_object_handler.add(IndexDataHandler.getInstance());
		
		for(LinkedVert lv : lts._vlist){
			add_vert(lv._p);
		}
		for(LinkedTria lt : lts._flist){
			LinkedVert lv_a = add_vert(lt._a._p);
			LinkedVert lv_b = add_vert(lt._b._p);
			LinkedVert lv_c = add_vert(lt._c._p);
			add_face(lv_a, lv_b, lv_c);
		}
	}

	public void addUserDataHandler(IUserDataHandler udh){
		//do not add user data handler twice
		if(udh  instanceof NormalDataHandler) 
			return; 
		if(udh instanceof IndexDataHandler)
			return;
		
		_user_object_handler.add(udh);		
		// A handler added after didLoad is initialised at once, so it catches up with the existing
		// mesh.
		if(_initialized)
			udh.didInit(this);
	}
	public Iterator<IUserDataHandler> getUserDataHandler(){
		return _user_object_handler.iterator();
	}
	/**
	 * Restores only the two default handlers. _initialized is left unchanged, so the new defaults
	 * get no didInit call here.
	 */
	public void clearUserDataHandler(){
		_user_object_handler  = new LinkedList<IUserDataHandler>();
		_user_object_handler.add(new NormalDataHandler());
		_user_object_handler.add(IndexDataHandler.getInstance());
	}
	
	/**
	 * Call this once the mesh is built; every handler is initialised in list order before
	 * notifications start.
	 */
	public void didLoad(){
		for (IUserDataHandler uoHandler : _user_object_handler) {
			uoHandler.didInit(this);
		}
		_initialized = true;
	}
	
	/**
	 * Moves lv by update, then, once initialised, passes step through to each handler's
	 * didChangeVert.
	 */
	public void addToVertexPosition(LinkedVert lv, Vector3d update,int step){
		lv.add(update);
		if(_initialized)
			for (IUserDataHandler uoHandler : _user_object_handler) {
				uoHandler.didChangeVert(step, this, lv, update);
			}
	}
	
	/**
	 * The order matters. Face normals come first; each vertex normal is the normalized, unweighted
	 * sum of the normals of its faces; each edge normal is the normalized sum of its two vertex
	 * normals. The casts expect NormalData under NormalData._DATA_ID on every face, vertex and
	 * edge.
	 */
	public void calc_normals(){
		for(LinkedTria face: _flist){
			Vector3d normal = face.calc_normal();
			
			((NormalData)face.get_user_data(NormalData._DATA_ID)).normal = normal;
		}
		
		for(LinkedVert lv : _vlist){
			((NormalData)lv.get_user_data(NormalData._DATA_ID)).normal = new Vector3d();
			for(LinkedTria lt : lv._fp){
				((NormalData)lv.get_user_data(NormalData._DATA_ID)).normal.add(((NormalData)lt.get_user_data(NormalData._DATA_ID)).normal);
			}
			((NormalData)lv.get_user_data(NormalData._DATA_ID)).normal.normalize();
		}
		for(LinkedEdge le : _elist){
			((NormalData)le.get_user_data(NormalData._DATA_ID)).normal = new Vector3d();
			((NormalData)le.get_user_data(NormalData._DATA_ID)).normal.add(((NormalData)le._a.get_user_data(NormalData._DATA_ID)).normal);
			((NormalData)le.get_user_data(NormalData._DATA_ID)).normal.add(((NormalData)le._b.get_user_data(NormalData._DATA_ID)).normal);
			((NormalData)le.get_user_data(NormalData._DATA_ID)).normal.normalize();
		}
	}
	
	public void startAdjuster(ISurfaceAdjuster adjuster) {
		for (IUserDataHandler uoHandler : _user_object_handler) {
			uoHandler.startAdjuster(this, adjuster);
		}
	}
	
	public void willBeginTransformation(String handler, Object data){
		for (IUserDataHandler uoHandler : _user_object_handler) {
			uoHandler.willBeginTransformation(this, handler, data);
		}
	}
	public void didEndTransformation(String handler, Object data){
		for (IUserDataHandler uoHandler : _user_object_handler) {
			uoHandler.didEndTransformation(this, handler, data);
		}
	}
	
	public void endAdjuster(ISurfaceAdjuster adjuster) {
		for (IUserDataHandler uoHandler : _user_object_handler) {
			uoHandler.endAdjuster(this, adjuster);
		}
	}
	
	@Override
	public LinkedVert add_vert(Point3d p) {
		// Handlers hear of a vertex only when _vlist actually grew across super.add_vert and the
		// surface is initialised.
		final int point_count = _vlist.size();

		LinkedVert lv = super.add_vert(p);
		
		if(point_count != _vlist.size() && _initialized){
			for (IUserDataHandler uoHandler : _user_object_handler) {
				uoHandler.didAddVert(this, lv);
			}
			return lv;
		}
		else{
			return lv;
		}
	}
	
	@Override
	public LinkedTria add_face(LinkedVert a, LinkedVert b, LinkedVert c) {

		// As in add_vert, didAddTria fires only when _flist grew and the surface is initialised.
		final int tria_count = _flist.size();
		LinkedTria lt = super.add_face(a, b, c);
		
		if( _initialized && tria_count != _flist.size()){
			for (IUserDataHandler uoHandler : _user_object_handler) {
				uoHandler.didAddTria(this, lt);
			}
			return lt;
		}
		else{
			return lt;
		}
	}
		
	@Override
	public LinkedEdge add_edge(LinkedVert a, LinkedVert b) {
		final int edge_count = _elist.size();

		LinkedEdge le = super.add_edge(a, b);
		if(edge_count != _elist.size() && _initialized ){
			for (IUserDataHandler uoHandler : _user_object_handler) {
				uoHandler.didAddEdge(this, le);
			}
			return le;
		}
		else{
			return le;
		}
	}
	
	@Override
	public boolean del_vert(LinkedVert vert) {
		boolean success = false;
		// Only unused, live vertices are deleted. Handlers are told before super.del_vert, so the
		// vertex is still intact when they see it. The method returns false otherwise.
		if(!vert.is_used() && vert.is_alive()){
			if (_initialized) {
				for (IUserDataHandler uoHandler : _user_object_handler) {
					uoHandler.willDeleteVert(this, vert);
				}
			}
			success = super.del_vert(vert);
		}
		return success;
	}
	
	@Override
	public void del_face(LinkedTria face) {
		// A face that is no longer alive is only reported on standard output and otherwise left
		// alone.
		if(face.is_alive()){
			if (_initialized) {
				for (IUserDataHandler uoHandler : _user_object_handler) {
					uoHandler.willDeleteTria(this,face);
				}
			}
			
			super.del_face(face);
		}
		else {
			System.out.println("[ERROR] not deleted");
		}
	}
	
	@Override
	public boolean del_edge(LinkedEdge edge) {
		boolean success = false;
		// Same rule as del_vert: an edge that is still in use or already dead is kept, and false
		// is returned.
		if(!edge.is_used() && edge.is_alive()){
			if (_initialized) {
				for (IUserDataHandler uoHandler : _user_object_handler) {
					uoHandler.willDeleteEdge(this,edge);
				}
			}
			success = super.del_edge(edge);
		}
		return success;
	}
	
	
}
