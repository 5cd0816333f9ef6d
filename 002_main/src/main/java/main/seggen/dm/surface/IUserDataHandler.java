/*
 * Declares callback hooks that each receive the DMSurface concerned: one for initialisation,
 * paired start and end calls around a surface adjuster, will/did calls around a transformation
 * identified by a string id with a payload, and notices for deleting, adding and changing
 * vertices, edges and triangles.
 */
package main.seggen.dm.surface;

import javax.vecmath.Vector3d;

import main.seggen.dm.ISurfaceAdjuster;

import misc.linkedsurface.LinkedTriaSurface;

public interface IUserDataHandler {
    void didInit(DMSurface msurface);

    void startAdjuster(DMSurface msurface, ISurfaceAdjuster saa);
    void willBeginTransformation(DMSurface msurface, String tid, Object d);
    void didEndTransformation(DMSurface msurface, String tid, Object d);
    void endAdjuster(DMSurface msurface, ISurfaceAdjuster saa);

    void willDeleteVert(DMSurface msurface, LinkedTriaSurface.LinkedVert vert);
    void willDeleteEdge(DMSurface msurface, LinkedTriaSurface.LinkedEdge edge);
    void willDeleteTria(DMSurface msurface, LinkedTriaSurface.LinkedTria tria);

    void didAddVert(DMSurface msurface, LinkedTriaSurface.LinkedVert vert);
    void didAddEdge(DMSurface msurface, LinkedTriaSurface.LinkedEdge edge);
    void didAddTria(DMSurface msurface, LinkedTriaSurface.LinkedTria tria);

    void didChangeVert(int mode, DMSurface msurface, LinkedTriaSurface.LinkedVert vert, Vector3d d);
}
