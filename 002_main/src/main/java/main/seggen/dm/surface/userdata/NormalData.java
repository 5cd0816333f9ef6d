package main.seggen.dm.surface.userdata;

import javax.vecmath.Vector3d;

import misc.linkedsurface.UserData;

/**
 * The normal of a vertex, edge or triangle, kept by the NormalDataHandler.
 */
public class NormalData extends UserData {
	public final static int _DATA_ID = register_class(NormalData.class);
	public Vector3d normal = new Vector3d();
}
