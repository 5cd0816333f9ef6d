/*
 * Draws a triangle surface in a Java 3D canvas and answers mouse-picking queries by rendering the
 * same triangles into a hidden off-screen canvas where each triangle carries a unique colour.
 * set_model builds all geometry from a DMSurface: it numbers vertices, edges and triangles through
 * IndexData user data, fills colour, coordinate and normal buffers, and scales the scene into a
 * unit-sized box centred at the origin. Later messages from the editor model arrive in update,
 * which recolours or repositions only the affected elements through those stored indices. Each
 * picking call first runs update_pick_canvas, which copies size and view transform from the
 * visible canvas and re-renders only when flagged, then reads triangle indices back from the
 * off-screen image's pixels. Extra line shapes and boxes can be hung under the scaled group and
 * detached again.
 */
package main.seggen.dm.editor;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.PlatformGeometry;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.seggen.dm.surface.DMSurface;

import misc.FPSCounter;
import misc.FPSCounterListener;
import misc.StopWatch;
import misc.linkedsurface.IndexData;
import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * Acts as the visible canvas and also owns a second, off-screen canvas; it listens to the editor
 * model as a YObserver and to its FPSCounter for frame-rate reports.
 */
public class DMCanvas extends Canvas3D implements FPSCounterListener, YObserver{

    public static Color3f DEFAULT_VERT_COLOR = new Color3f(1.0f, 1.0f, 1.0f);
    public static Color3f DEFAULT_TRIA_COLOR = new Color3f(0.9f, 0.9f, 0.9f);
    public static Color3f DEFAULT_EDGE_COLOR = new Color3f(0.0f, 0.0f, 0.0f);
    public static Color3f DEFAULT_BG_COLOR   = new Color3f(0.0f, 0.0f, 0.0f);

    /**
     * set_mode and get_mode store and return one of these values; nothing else in this class reads
     * _mode.
     */
    public static int MODE_VERT = 0;
    public static int MODE_TRIA = 1;
    public static int MODE_ÊDGE = 2;
    private int _mode;

    /**
     * sets the color of entry idx in col_buffer
     */
    public void set_color(float[] col_buffer, int idx, Color3f col){
        // Each entry holds three floats, so entry idx occupies indices 3*idx to 3*idx+2; for idx 4
        // that is 12, 13 and 14.
        col_buffer[idx*3 + 0] = col.x;
        col_buffer[idx*3 + 1] = col.y;
        col_buffer[idx*3 + 2] = col.z;
    }

    /**
     * Same three-float layout as the Color3f overload, used for colours built up as Vector3f sums.
     */
    public void set_color(float[] col_buffer, int idx, Vector3f col){
        col_buffer[idx*3 + 0] = col.x;
        col_buffer[idx*3 + 1] = col.y;
        col_buffer[idx*3 + 2] = col.z;
    }

    public void set_tria_color(float[] col_buffer, int idx, Vector3f col){
        // Triangle colour buffers are laid out per corner, nine values per triangle, and all three
        // corners get the same colour so the triangle shows one flat colour; triangle 2 covers
        // indices 18 to 26.
        col_buffer[9*idx + 0] = col.x;
        col_buffer[9*idx + 1] = col.y;
        col_buffer[9*idx + 2] = col.z;

        col_buffer[9*idx + 3] = col.x;
        col_buffer[9*idx + 4] = col.y;
        col_buffer[9*idx + 5] = col.z;

        col_buffer[9*idx + 6] = col.x;
        col_buffer[9*idx + 7] = col.y;
        col_buffer[9*idx + 8] = col.z;
    }

    public void set_tria_color(float[] col_buffer, int idx, Color3f col){
        // Color3f version of the same per-corner fill.
        col_buffer[9*idx + 0] = col.x;
        col_buffer[9*idx + 1] = col.y;
        col_buffer[9*idx + 2] = col.z;

        col_buffer[9*idx + 3] = col.x;
        col_buffer[9*idx + 4] = col.y;
        col_buffer[9*idx + 5] = col.z;

        col_buffer[9*idx + 6] = col.x;
        col_buffer[9*idx + 7] = col.y;
        col_buffer[9*idx + 8] = col.z;
    }

    public void set_tria_color(byte[] col_buffer, int idx, byte r, byte g, byte b){
        // Byte version fills the pick buffer; Java 3D reads byte colours as unsigned 0 to 255, so
        // the three bytes written here come back unchanged in the off-screen pixel.
        col_buffer[9*idx + 0] = r;
        col_buffer[9*idx + 1] = g;
        col_buffer[9*idx + 2] = b;

        col_buffer[9*idx + 3] = r;
        col_buffer[9*idx + 4] = g;
        col_buffer[9*idx + 5] = b;

        col_buffer[9*idx + 6] = r;
        col_buffer[9*idx + 7] = g;
        col_buffer[9*idx + 8] = b;
    }

    /**
     * Returns the colour last stored in _bg_color as a java.awt.Color.
     */
    public Color get_bg_color(){ return _bg_color.get(); }
    /**
     * _background is created by create_scene for the visible canvas, so this works only after the
     * constructor has built that scene; the node was given ALLOW_COLOR_WRITE so its colour can
     * change while live.
     */
    public void set_bg_color(Color col){ _bg_color.set(col); _background.setColor(_bg_color); }
    public void set_mode(int mode) { _mode = mode; }
    public int get_mode() { return _mode; }

    /**
     * With pick true the appearance has flat shading and no Material, so Java 3D draws the
     * per-vertex colours unlit and the pick image keeps the exact encoded value; with pick false
     * it uses Gouraud shading and a grey Material so the scene's lights shade the surface.
     */
    public Appearance create_tria_ap(boolean pick){
        Appearance ap = new Appearance();

        ColoringAttributes col_att = new ColoringAttributes();
        if(pick)
            col_att.setShadeModel(ColoringAttributes.SHADE_FLAT);
        else
            col_att.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
        ap.setColoringAttributes(col_att);

        PolygonAttributes poly_att = new PolygonAttributes();
        // ALLOW_MODE_WRITE lets enable_wireframe switch between fill and line mode after the scene
        // is live.
        poly_att.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        poly_att.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        // Culling is off so triangles are drawn and pickable from both sides, whatever their
        // winding order.
        poly_att.setCullFace(PolygonAttributes.CULL_NONE);
        ap.setPolygonAttributes(poly_att);

        if(!pick){
            // Only the visible scene's attributes are kept, since wireframe toggling applies to
            // the visible canvas alone.
            _sgo_real._trias_poly_att = poly_att;

            Material mat = new Material();
            mat.setAmbientColor(new Color3f(0.2f, 0.2f, 0.2f)); // gray
            mat.setDiffuseColor(new Color3f(0.4f, 0.4f, 0.4f));
            mat.setSpecularColor(new Color3f(0.3f, 0.3f, 0.3f));
            ap.setMaterial(mat);
        }

        return ap;
    }

    /**
     * Builds the look of vertex points; selected ones are drawn 10 pixels wide and the rest 4
     * pixels.
     */
    public Appearance create_vert_ap(boolean selected){
        Appearance ap = new Appearance();

        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(new Color3f(1.0f, 1.0f, 1.0f));

        PointAttributes pa = new PointAttributes();
        if(selected)
            pa.setPointSize(10.0f);
        else
            pa.setPointSize(4.0f);
        pa.setPointAntialiasingEnable(true);

        PolygonAttributes poly_att = new PolygonAttributes();
        poly_att.setPolygonOffset(100.1f);

        RenderingAttributes ra = new RenderingAttributes();
        // Initial visibility follows the current vertex-label flag, and ALLOW_VISIBLE_WRITE plus
        // the appearance's ALLOW_RENDERING_ATTRIBUTES_READ let show_vert_lables toggle it later on
        // the live shape.
        ra.setVisible(_show_vert_labels);
        ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);


        ap.setColoringAttributes(ca);
        ap.setPointAttributes(pa);
        ap.setPolygonAttributes(poly_att);
        ap.setRenderingAttributes(ra);
        ap.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);

        return ap;
    }

    public Appearance create_edge_ap(boolean selected){
        Appearance ap = new Appearance();

        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(new Color3f(1.0f, 1.0f, 1.0f));

        LineAttributes la = new LineAttributes();
        if(selected)
            la.setLineWidth(4.0f);
        else
            la.setLineWidth(2.0f);
        la.setLineAntialiasingEnable(true);

        PolygonAttributes poly_att = new PolygonAttributes();
        poly_att.setPolygonOffset(100.1f);

        RenderingAttributes ra = new RenderingAttributes();
        ra.setVisible(_show_edge_labels);
        ap.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
        ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);

        ap.setColoringAttributes(ca);
        ap.setLineAttributes(la);
        ap.setPolygonAttributes(poly_att);
        ap.setRenderingAttributes(ra);
        return ap;
    }

    /**
     * Returns the group that carries the normalising transform from set_model, so children added
     * there are drawn in model coordinates.
     */
    public TransformGroup get_scene_group(){ return _sgo_real._tg_scale; }

    /**
     * Holds the nodes of one canvas's scene; one instance serves the visible canvas and one the
     * off-screen pick canvas, both filled by create_scene and then by set_model.
     */
    private class SceneGraphObjs{
        private SimpleUniverse _su;
        private PolygonAttributes _trias_poly_att; // needed to change between fill and wireframe
        private Appearance _trias_ap;
        private Transform3D _tf_scale;
        private TransformGroup _tg_scale;
        private Shape3D _trias_shp;
        private TriangleArray _trias_ta;
    }

    /**
     * Builds a universe for the given canvas with one scaled TransformGroup holding the triangle
     * shape; the pick variant stops there, while the visible variant also adds orbit navigation,
     * the vertex and edge shapes, lights, an FPS counter and a background.
     */
    private void create_scene(Canvas3D canvas, SceneGraphObjs sgo, boolean pick){
        sgo._su = new SimpleUniverse(canvas);
        ViewingPlatform vp = sgo._su.getViewingPlatform();
        vp.setNominalViewingTransform();
        // A front clip distance of 0.01 keeps geometry visible when the viewer moves very close to
        // the unit-sized model.
        canvas.getView().setFrontClipDistance(.01);

        BranchGroup obj_root = new BranchGroup();

        // A bounding sphere of radius Double.MAX_VALUE keeps the behaviours, lights and background
        // active wherever the viewer is.
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), Double.MAX_VALUE);

        sgo._tf_scale = new Transform3D();
        sgo._tg_scale = new TransformGroup(sgo._tf_scale);
        // These capabilities let set_model replace the transform and let create_shape and
        // remove_shape attach and detach branch groups while the graph is live.
        sgo._tg_scale.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        sgo._tg_scale.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        sgo._tg_scale.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);


        sgo._trias_ap = create_tria_ap(pick);
        // Geometry starts as null and is set later by set_model, hence ALLOW_GEOMETRY_WRITE.
        sgo._trias_shp = new Shape3D(null, sgo._trias_ap);
        sgo._trias_shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        sgo._tg_scale.addChild(sgo._trias_shp);

        if(!pick){
            // Only the visible canvas gets mouse navigation; the pick canvas follows it because
            // update_pick_canvas copies the view transform across.
            _ob = new OrbitBehavior(canvas, OrbitBehavior.REVERSE_ROTATE | OrbitBehavior.REVERSE_TRANSLATE);
            _ob.setSchedulingBounds(bounds);
            vp.setViewPlatformBehavior(_ob);

            // The vertex and edge shapes are single nodes made in the constructor, and a node can
            // have only one parent, so they go into the visible scene alone.
            sgo._tg_scale.addChild(_shp_verts);
            sgo._tg_scale.addChild(_shp_edges);

            sgo._tg_scale.addChild(_shp_selected_verts);
            sgo._tg_scale.addChild(_shp_selected_edges);

            DirectionalLight light0 = new DirectionalLight(new Color3f(0.9f, 0.9f, 0.9f), new Vector3f( 1.0f,  0.0f, -1.0f)); light0.setInfluencingBounds(bounds);
            DirectionalLight light1 = new DirectionalLight(new Color3f(0.9f, 0.9f, 0.9f), new Vector3f(-0.5f, -0.2f,  1.0f)); light1.setInfluencingBounds(bounds);
            AmbientLight light2 = new AmbientLight(new Color3f(0.5f, 0.5f, 0.5f)); light2.setInfluencingBounds(bounds);

            // Lights placed in the platform geometry move with the viewer, so lighting stays fixed
            // relative to the camera while orbiting.
            PlatformGeometry pg = new PlatformGeometry();
            pg.addChild(light0);
            pg.addChild(light1);
            pg.addChild(light2);
            vp.setPlatformGeometry(pg);

            _fps_counter = new FPSCounter();
            _fps_counter.set_reporting(null); // disable fps counter from start!
            _fps_counter.setSchedulingBounds(bounds);
            obj_root.addChild(_fps_counter);

            _background = new Background();
            _background.setApplicationBounds(bounds);
            _background.setCapability(Background.ALLOW_COLOR_WRITE);
            _background.setColor(_bg_color);
            obj_root.addChild(_background);
        }

        obj_root.addChild(sgo._tg_scale);
        sgo._su.addBranchGraph(obj_root);
    }

    /**
     * Vertex points; the PointArray is replaced on each set_model while the shape node stays
     * attached.
     */
    private final Shape3D   _shp_verts;
    private       PointArray _pa_verts;

    private final Shape3D   _shp_selected_verts;

    /**
     * Edge lines, with edge i at line vertices 2*i and 2*i+1; the LineArray is likewise rebuilt
     * per model.
     */
    private final Shape3D   _shp_edges;
    private       LineArray _la_edges;

    private final Shape3D   _shp_selected_edges;

    /**
     * Scene objects for the off-screen pick canvas and for the visible canvas.
     */
    private final SceneGraphObjs _sgo_pick = new SceneGraphObjs();
    private final SceneGraphObjs _sgo_real = new SceneGraphObjs();

    private Color3f _bg_color = new Color3f(DEFAULT_BG_COLOR);
    private DMSurface _model;
    private Background _background;
    private boolean _show_vert_labels = true;
    private boolean _show_tria_labels = true;
    private boolean _show_edge_labels = true;
    /**
     * Off-screen canvas whose rendered image is read back into _pick_img for picking.
     */
    private final Canvas3D _my_pick_canvas;
    private OrbitBehavior _ob;
    /**
     * Latest pick image; each pixel's low 24 bits hold a triangle index plus PICK_OFFSET.
     */
    private BufferedImage _pick_img;
    /**
     * The offset makes triangle 0 encode as 1, so a pixel whose low 24 bits are zero decodes to
     * -1, which the pick methods treat as no triangle.
     */
    private static int PICK_OFFSET = 1;
    private FPSCounter _fps_counter;

    /**
     * Window that shows _pick_img when show_debug_pick_canvas turns it on.
     */
    private final JFrame _debug_win = new JFrame();

    /**
     * The four shapes are created before create_scene runs because create_scene adds them to the
     * visible scene graph.
     */
    public DMCanvas(){
        super(SimpleUniverse.getPreferredConfiguration());

        _shp_verts = new Shape3D();
        _shp_verts.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _shp_verts.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
        _shp_verts.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
        _shp_verts.setAppearance(create_vert_ap(false));

        _shp_selected_verts = new Shape3D();
        _shp_selected_verts.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _shp_selected_verts.setAppearance(create_vert_ap(true));

        _shp_edges = new Shape3D();
        _shp_edges.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _shp_edges.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
        _shp_edges.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
        _shp_edges.setAppearance(create_edge_ap(false));

        _shp_selected_edges = new Shape3D();
        _shp_selected_edges.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _shp_selected_edges.setAppearance(create_edge_ap(true));

        create_scene(this, _sgo_real, false);

        // The second argument makes this canvas off-screen; its 10 by 10 image is replaced by
        // update_pick_canvas as soon as the canvas size differs from the visible one.
        _my_pick_canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration(), true);
        _pick_img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        _my_pick_canvas.setOffScreenBuffer(new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, _pick_img));
        create_scene(_my_pick_canvas, _sgo_pick, true);

        // The panel paints whatever image _pick_img holds at paint time, so the debug window
        // tracks the latest pick render.
        JPanel img_panel = new JPanel(){
            public void paintComponent(Graphics g){
                super.paintComponent(g);
                g.drawImage(_pick_img, 0, 0, _pick_img.getWidth(), _pick_img.getHeight(), this);
            }
        };
        _debug_win.setLayout(new BorderLayout());
        _debug_win.add(img_panel, BorderLayout.CENTER);

        // Registers for editor model messages, which arrive in update.
        MyEditorModel.get_instance().addObserver(this, "canvas3d needs to draw DMS");
    }

    /**
     * Nine floats per triangle, filled by update_tria_color and uploaded to the visible
     * TriangleArray in bulk.
     */
    private float[] _tria_colors;

    /**
     * Three floats per vertex, written by update_vert_color.
     */
    private float[] _vert_colors;

    /**
     * Origin point written in place of the real position of vertices and edges that no label
     * contains.
     */
    private final Point3d no_where = new Point3d(0.0, 0.0, 0.0);

    /**
     * Rebuilds the selected-vertex geometry from the model's selection set; an empty selection
     * sets null geometry so nothing is drawn.
     */
    private void update_vert_selection(){
        Set<LinkedTriaSurface.LinkedVert> selection = MyEditorModel.get_instance().get_selected_verts();
        PointArray pa;
        if(selection.size()>0){
            pa = new PointArray(selection.size(), LineArray.COORDINATES);
            int idx=0;
            for(LinkedTriaSurface.LinkedVert lv : selection)
                pa.setCoordinate(idx++, lv._p);
        }
        else
            pa = null;

        _shp_selected_verts.setGeometry(pa);
    }

    /**
     * Same as the vertex case with two line vertices per selected edge, ordered a then b.
     */
    private void update_edge_selection(){
        Set<LinkedTriaSurface.LinkedEdge> selection = MyEditorModel.get_instance().get_selected_edges();
        LineArray la;
        if(selection.size()>0){
            la = new LineArray(selection.size()*2, LineArray.COORDINATES);
            int idx = 0;
            for(LinkedTriaSurface.LinkedEdge le : selection){
                la.setCoordinate(idx++, le._a._p);
                la.setCoordinate(idx++, le._b._p);
            }
        }
        else
            la = null;
        _shp_selected_edges.setGeometry(la);
    }

    /**
     * Averages white with the colour of every vertex label containing lv; with one red label the
     * sum (2,1,1) divided by count 2 gives (1,0.5,0.5).
     */
    private void update_vert(LinkedTriaSurface.LinkedVert lv){
        DMSurface dms = MyEditorModel.get_instance().get_dms();
        Vector3f vert_col = new Vector3f(DEFAULT_VERT_COLOR);
        int count = 1;
        Iterator<String> id_it = dms._vert_labels.keySet().iterator();
        while(id_it.hasNext()){
            Label<LinkedTriaSurface.LinkedVert> label = dms._vert_labels.get(id_it.next());
            if(label.contains(lv)){
                Color3f col = new Color3f(label.get_color());
                vert_col.add(col);
                count++;
            }
        }
        // The index is stored by set_model, so this must only run for vertices of the current
        // model after numbering.
        int vert_idx = ((IndexData)lv.get_user_data(IndexData._DATA_ID))._i;
        // Count 1 means no label contains the vertex: its point is put at the origin and its
        // colour is left as it was, so only labelled vertices appear at their real positions.
        if(count==1)
            _pa_verts.setCoordinate(vert_idx, no_where);
        else{
            vert_col.scale(1.0f / count);
            // java.awt.Color needs each component in 0 to 1, which holds as long as the label
            // colours do, since the result is an average.
            Color col = new Color(vert_col.x, vert_col.y, vert_col.z);

            _pa_verts.setCoordinate(vert_idx, lv._p);
            set_vert_shape_color(vert_idx, new Color3f(col));
        }
    }

    /**
     * Pauses rendering around the batch so no frame is drawn in the middle of the many
     * single-element writes.
     */
    private void update_vert(AbstractCollection<LinkedTriaSurface.LinkedVert> lvs){
        stopRenderer();
        for(LinkedTriaSurface.LinkedVert lv : lvs)
            update_vert(lv);
        startRenderer();
    }

    /**
     * Computes a triangle's displayed colour and writes it straight into the visible
     * TriangleArray; with triangle labels hidden it uses the default grey, otherwise the average
     * of grey and every containing label's colour.
     */
    private void update_tria(LinkedTriaSurface.LinkedTria lt){
        DMSurface dms = MyEditorModel.get_instance().get_dms();
        Vector3f tria_col = new Vector3f(DEFAULT_TRIA_COLOR);
        if(_show_tria_labels){
            int count = 1;
            Iterator<String> id_it = dms._tria_labels.keySet().iterator();
            while(id_it.hasNext()){
                Label<LinkedTriaSurface.LinkedTria> label = dms._tria_labels.get(id_it.next());
                if(label.contains(lt)){
                    Color3f col = new Color3f(label.get_color());
                    tria_col.add(col);
                    count++;
                }
            }
            tria_col.scale(1.0f / count);
        }

        Color col = new Color(tria_col.x, tria_col.y, tria_col.z);

        Set<LinkedTriaSurface.LinkedTria> selection = MyEditorModel.get_instance().get_selected_trias();
        // Selected triangles take Color.brighter of their colour, so selection stays visible on
        // top of label colours.
        if(selection.contains(lt))
            col = col.brighter();

        int tria_idx = ((IndexData)lt.get_user_data(IndexData._DATA_ID))._i;
        set_tria_shape_color(tria_idx, new Color3f(col));
    }

    private void update_tria(AbstractCollection<LinkedTriaSurface.LinkedTria> lts){
        stopRenderer();
        for(LinkedTriaSurface.LinkedTria lt : lts)
            update_tria(lt);
        startRenderer();
    }

    /**
     * Averages white with the colours of containing edge labels; an edge with no label has both
     * line vertices put at the origin, otherwise both get the averaged colour and the positions of
     * le._a and le._b.
     */
    private void update_edge(LinkedTriaSurface.LinkedEdge le){
        DMSurface dms = MyEditorModel.get_instance().get_dms();

        Iterator<String> id_it = dms._edge_labels.keySet().iterator();
        Color3f edge_col = new Color3f(1.0f, 1.0f, 1.0f);
        int count = 1;
        while(id_it.hasNext()){
            Label<LinkedTriaSurface.LinkedEdge> label = dms._edge_labels.get(id_it.next());
            if(label.contains(le)){
                Color3f col = new Color3f(label.get_color());
                edge_col.add(col);
                count++;
            }
        }

        int edge_idx = ((IndexData)le.get_user_data(IndexData._DATA_ID))._i;
        if(count==1){
            _la_edges.setCoordinate(edge_idx*2  , no_where);
            _la_edges.setCoordinate(edge_idx*2+1, no_where);
        }
        else{
            edge_col.scale(1.0f / count);

            _la_edges.setColor(edge_idx*2  , edge_col);
            _la_edges.setColor(edge_idx*2+1, edge_col);

            _la_edges.setCoordinate(edge_idx*2  , le._a._p);
            _la_edges.setCoordinate(edge_idx*2+1, le._b._p);
        }
    }

    private void update_edge(AbstractCollection<LinkedTriaSurface.LinkedEdge> les){
        stopRenderer();
        for(LinkedTriaSurface.LinkedEdge le : les)
            update_edge(le);
        startRenderer();
    }

    /**
     * Recomputes the buffered colour of every triangle in the label, then uploads the whole buffer
     * from index 0 rather than only the changed entries.
     */
    public void update_tria_label_color(Label<LinkedTriaSurface.LinkedTria> label){
        Iterator<LinkedTriaSurface.LinkedTria> lti = label.get_elements_iterator();
        while(lti.hasNext())
            update_tria_color(lti.next());

        _sgo_real._trias_ta.setColors(0, _tria_colors);
    }

    /**
     * Repositions and recolours every vertex of the current model; requires set_model to have run.
     */
    public void update_all_vert_label_colors(){
        for(LinkedTriaSurface.LinkedVert lv : _model._vlist)
            update_vert(lv);
    }

    /**
     * Recomputes the colour buffer for every triangle and uploads it in one call; unlike
     * update_tria it ignores selection and the tria-label flag.
     */
    public void update_all_tria_label_colors(){
        for(LinkedTriaSurface.LinkedTria lt : _model._flist)
            update_tria_color(lt);

        _sgo_real._trias_ta.setColors(0, _tria_colors);
    }

    public void update_all_edge_label_colors(){
    }

    /**
     * Fills _vert_colors with the average of white and all containing vertex labels' colours;
     * unlike update_vert it does not touch positions.
     */
    private void update_vert_color(LinkedTriaSurface.LinkedVert lv){
        DMSurface dms = MyEditorModel.get_instance().get_dms();
        Iterator<String> id_it = dms._vert_labels.keySet().iterator();
        Vector3f vert_col = new Vector3f(DEFAULT_VERT_COLOR);
        int count = 1;
        while(id_it.hasNext()){
            Label<LinkedTriaSurface.LinkedVert> label = dms._vert_labels.get(id_it.next());
            if(label.contains(lv)){
                Color3f col = new Color3f(label.get_color());
                vert_col.add(col);
                count++;
            }
        }
        vert_col.scale(1.0f / count);
        int vert_idx = ((IndexData)lv.get_user_data(IndexData._DATA_ID))._i;
        set_color(_vert_colors, vert_idx, vert_col);
    }

    /**
     * Buffer-only variant of update_tria: always includes label colours, ignores selection, and
     * leaves the upload to the caller.
     */
    private void update_tria_color(LinkedTriaSurface.LinkedTria lt){
        DMSurface dms = MyEditorModel.get_instance().get_dms();
        Iterator<String> id_it = dms._tria_labels.keySet().iterator();
        Vector3f tria_col = new Vector3f(DEFAULT_TRIA_COLOR);
        int count = 1;
        while(id_it.hasNext()){
            Label<LinkedTriaSurface.LinkedTria> label = dms._tria_labels.get(id_it.next());
            if(label.contains(lt)){
                Color3f col = new Color3f(label.get_color());
                tria_col.add(col);
                count++;
            }
        }
        tria_col.scale(1.0f / count);
        int tria_idx = ((IndexData)lt.get_user_data(IndexData._DATA_ID))._i;

        set_tria_color(_tria_colors, tria_idx, tria_col);
    }

    /**
     * The result depends only on lv: the face normals of every triangle in lv._fp are summed and
     * normalised, giving a smooth normal shared by all triangles at that corner.
     */
    private Vector3f calc_normal(LinkedTriaSurface.LinkedTria lt, LinkedTriaSurface.LinkedVert lv){
        Vector3d normal = new Vector3d(0.0, 0.0, 0.0);
        for(LinkedTriaSurface.LinkedTria parent : lv._fp){
            normal.add(parent.calc_normal());
        }
        normal.normalize();

        return new Vector3f(normal);
    }

    /**
     * Rebuilds all geometry for a new model with rendering paused. Order matters: vertices are
     * numbered first because edges and triangles look up vertex indices, each GeometryArray is
     * allocated before the loop that writes into it, and show_tria_lables runs only after the
     * visible TriangleArray exists because it writes colours into it.
     */
    public void set_model(DMSurface model){
        stopRenderer();
        StopWatch sw = new StopWatch(true);
        _model = model;

        List<LinkedTriaSurface.LinkedVert> vert_list = model._vlist;
        List<LinkedTriaSurface.LinkedTria> tria_list = model._flist;
        List<LinkedTriaSurface.LinkedEdge> edge_list = model._elist;

        int vert_idx=0;

        // The box starts inverted so the first vertex sets both corners.
        Vector3d bb_min = new Vector3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Vector3d bb_max = new Vector3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

        int vert_num = vert_list.size();
        int tria_num = tria_list.size();
        int edge_num = edge_list.size();



        // The triangle arrays are not indexed: each triangle gets its own three corners, so
        // coordinates, normals and colours take nine values per triangle.
        _tria_colors = new float[tria_num*9];

        byte[] pick_colors = new byte[tria_num*9];
        float[] tria_verts = new float[tria_num*3*3];
        // Holds one vertex index per corner; its length, three per triangle, sets the vertex count
        // of both TriangleArrays.
        int[] trias = new int[tria_num*3];
        Vector3f[] normals = new Vector3f[tria_num*3];

        _vert_colors = new float[vert_num*3];

        for(int i=0; i<normals.length; i++)
            normals[i] = new Vector3f(0.0f, 0.0f, 0.0f);

        // These capabilities let update_vert write positions and colours into the live geometry
        // and let show_vert_lables read the vertex count.
        _pa_verts = new PointArray(vert_num, LineArray.COORDINATES | LineArray.COLOR_3);
        _pa_verts.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
        _pa_verts.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
        _pa_verts.setCapability(GeometryArray.ALLOW_COUNT_READ);

        Iterator<LinkedTriaSurface.LinkedVert> lvi = vert_list.iterator();
        while(lvi.hasNext()){
            LinkedTriaSurface.LinkedVert lv = lvi.next();

            IndexData idx = new IndexData(vert_idx);
            lv.set_user_data(IndexData._DATA_ID, idx);
            // update_vert writes into _pa_verts, so the array is created before this loop.
            update_vert(lv);

            Point3d p = lv._p;

            // bounding box
            if(bb_min.x > p.x) bb_min.x = p.x;
            if(bb_min.y > p.y) bb_min.y = p.y;
            if(bb_min.z > p.z) bb_min.z = p.z;
            if(bb_max.x < p.x) bb_max.x = p.x;
            if(bb_max.y < p.y) bb_max.y = p.y;
            if(bb_max.z < p.z) bb_max.z = p.z;

            vert_idx++;
        }
        YDMEditor.log("verts " + vert_list.size()+ ": " + sw);

        // Two line vertices per edge; edge i uses entries 2*i and 2*i+1.
        _la_edges = new LineArray(edge_num*2, LineArray.COORDINATES | LineArray.COLOR_3);
        _la_edges.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
        _la_edges.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
        _la_edges.setCapability(GeometryArray.ALLOW_COUNT_READ);

        int edge_idx=0;
        Iterator<LinkedTriaSurface.LinkedEdge> lei = edge_list.iterator();
        while(lei.hasNext()){
            LinkedTriaSurface.LinkedEdge le = lei.next();
            IndexData idx = new IndexData(edge_idx);
            le.set_user_data(IndexData._DATA_ID, idx);
            update_edge(le);
            edge_idx++;
        }
        YDMEditor.log("edges " + edge_list.size()+ ": " + sw);

        int tria_idx=0;

        Iterator<LinkedTriaSurface.LinkedTria> lti = tria_list.iterator();
        while(lti.hasNext()){
            LinkedTriaSurface.LinkedTria lt = lti.next();
            IndexData idx = new IndexData(tria_idx);
            lt.set_user_data(IndexData._DATA_ID, idx);

            int a, b, c;
            a = ((IndexData)lt._a.get_user_data(IndexData._DATA_ID))._i;
            b = ((IndexData)lt._b.get_user_data(IndexData._DATA_ID))._i;
            c = ((IndexData)lt._c.get_user_data(IndexData._DATA_ID))._i;

            tria_verts[9*tria_idx + 0] = (float)lt._a._p.x;
            tria_verts[9*tria_idx + 1] = (float)lt._a._p.y;
            tria_verts[9*tria_idx + 2] = (float)lt._a._p.z;

            tria_verts[9*tria_idx + 3] = (float)lt._b._p.x;
            tria_verts[9*tria_idx + 4] = (float)lt._b._p.y;
            tria_verts[9*tria_idx + 5] = (float)lt._b._p.z;

            tria_verts[9*tria_idx + 6] = (float)lt._c._p.x;
            tria_verts[9*tria_idx + 7] = (float)lt._c._p.y;
            tria_verts[9*tria_idx + 8] = (float)lt._c._p.z;

            Vector3f normal_af = calc_normal(lt, lt._a);
            Vector3f normal_bf = calc_normal(lt, lt._b);
            Vector3f normal_cf = calc_normal(lt, lt._c);

            // Each corner slot starts at zero and receives the smooth normal of its vertex.
            normals[tria_idx*3 + 0].add(normal_af);
            normals[tria_idx*3 + 1].add(normal_bf);
            normals[tria_idx*3 + 2].add(normal_cf);

            update_tria_color(lt);

            // The pick colour holds triangle index plus PICK_OFFSET in 24 bits: triangle 299 gives
            // 300, which is 0x00012C, so red 0, green 1, blue 44.
            int pick_color = tria_idx + PICK_OFFSET;

            byte pick_b = (byte)((pick_color & 0x0000ff) >> 0);
            byte pick_g = (byte)((pick_color & 0x00ff00) >> 8);
            byte pick_r = (byte)((pick_color & 0xff0000) >> 16);
            set_tria_color(pick_colors, tria_idx, pick_r, pick_g, pick_b);

            trias[tria_idx*3 + 0] = a;
            trias[tria_idx*3 + 1] = b;
            trias[tria_idx*3 + 2] = c;

            tria_idx++;
        }
        _shp_verts.setGeometry(_pa_verts);
        _shp_edges.setGeometry(_la_edges);

        YDMEditor.log("trias " + tria_list.size()+ ": " + sw);

        // Flattens the normals to three floats each for setNormals.
        float[] normals_float = new float[normals.length*3];
        for(int i=0; i<normals.length; i++){
            normals[i].normalize();
            normals_float[i*3 + 0] = normals[i].x;
            normals_float[i*3 + 1] = normals[i].y;
            normals_float[i*3 + 2] = normals[i].z;
        }

        _sgo_real._trias_ta = new TriangleArray(trias.length, TriangleArray.COORDINATES | TriangleArray.NORMALS | TriangleArray.COLOR_3);
        _sgo_real._trias_ta.setCoordinates(0, tria_verts);
        _sgo_real._trias_ta.setNormals(0, normals_float);
        _sgo_real._trias_ta.setColors(0, _tria_colors);
        _sgo_real._trias_ta.setCapability(TriangleArray.ALLOW_COORDINATE_WRITE);
        _sgo_real._trias_ta.setCapability(TriangleArray.ALLOW_COLOR_WRITE);
        _sgo_real._trias_ta.setCapability(TriangleArray.ALLOW_NORMAL_WRITE);
        _sgo_real._trias_shp.setGeometry(_sgo_real._trias_ta);

        // Applies the current tria-label setting to the freshly built colours, including selection
        // highlighting.
        show_tria_lables(_show_tria_labels);

        // The pick copy has no normals and uses the byte pick colours, so its image holds triangle
        // indices rather than shading.
        _sgo_pick._trias_ta = new TriangleArray(trias.length, TriangleArray.COORDINATES | TriangleArray.COLOR_3);
        _sgo_pick._trias_ta.setCapability(TriangleArray.ALLOW_COLOR_WRITE);
        _sgo_pick._trias_ta.setCapability(TriangleArray.ALLOW_COORDINATE_WRITE);
        _sgo_pick._trias_ta.setCoordinates(0, tria_verts);
        _sgo_pick._trias_ta.setColors(0, pick_colors);
        _sgo_pick._trias_shp.setGeometry(_sgo_pick._trias_ta);

        YDMEditor.log("setting tria geometry " + sw);

        // The scale divides by the longest side and the translation moves the box centre to the
        // origin: a box from (0,0,0) to (2,4,1) gives s1 = 0.25 and translation
        // (-0.25,-0.5,-0.125), so the centre (1,2,0.5) lands at the origin and the longest side
        // has length 1.
        double dx = bb_max.x - bb_min.x;
        double dy = bb_max.y - bb_min.y;
        double dz = bb_max.z - bb_min.z;
        double s1 = 1.0/(Math.max(dx, Math.max(dy, dz)));
        double[] mat_scale = new double[]{
            s1,  0,  0, 0,
             0, s1,  0, 0,
             0,  0, s1, 0,
             0,  0,  0, 1
        };
        Transform3D t1 = new Transform3D(mat_scale);
        t1.setTranslation(new Vector3d(
                -s1*(bb_min.x + dx/2),
                -s1*(bb_min.y + dy/2),
                -s1*(bb_min.z + dz/2)));
        _sgo_real._tg_scale.setTransform(t1);
        // Both scenes get the same transform so pick pixels line up with the visible image.
        _sgo_pick._tg_scale.setTransform(t1);

        // Forces the next update_pick_canvas to render, since the pick geometry changed.
        _rendering_required = true;
        startRenderer();
    }

    /**
     * After an edge flip the two triangles beside le, first and last in le._fp, have new corners;
     * their slots in both TriangleArrays are rewritten in place, so triangle indices and pick
     * colours keep matching.
     */
    private void react_on_edge_flip(LinkedTriaSurface.LinkedEdge le){
        LinkedTriaSurface.LinkedTria lt1 = le._fp.getFirst();
        LinkedTriaSurface.LinkedTria lt2;
        lt2 = le._fp.getLast();

        int tria_idx1 = ((IndexData)lt1.get_user_data(IndexData._DATA_ID))._i;
        int tria_idx2 = ((IndexData)lt2.get_user_data(IndexData._DATA_ID))._i;

        // koordinaten r1 setzen
        _sgo_real._trias_ta.setCoordinate(tria_idx1*3 + 0, lt1._a._p);
        _sgo_real._trias_ta.setCoordinate(tria_idx1*3 + 1, lt1._b._p);
        _sgo_real._trias_ta.setCoordinate(tria_idx1*3 + 2, lt1._c._p);

        // normalen r1 setzen
        _sgo_real._trias_ta.setNormal(tria_idx1*3 + 0, calc_normal(lt1, lt1._a));
        _sgo_real._trias_ta.setNormal(tria_idx1*3 + 1, calc_normal(lt1, lt1._b));
        _sgo_real._trias_ta.setNormal(tria_idx1*3 + 2, calc_normal(lt1, lt1._c));

        // koordinaten r2 setzen
        _sgo_real._trias_ta.setCoordinate(tria_idx2*3 + 0, lt2._a._p);
        _sgo_real._trias_ta.setCoordinate(tria_idx2*3 + 1, lt2._b._p);
        _sgo_real._trias_ta.setCoordinate(tria_idx2*3 + 2, lt2._c._p);

        // normalen r2 setzen
        _sgo_real._trias_ta.setNormal(tria_idx2*3 + 0, calc_normal(lt2, lt2._a));
        _sgo_real._trias_ta.setNormal(tria_idx2*3 + 1, calc_normal(lt2, lt2._b));
        _sgo_real._trias_ta.setNormal(tria_idx2*3 + 2, calc_normal(lt2, lt2._c));

        _sgo_pick._trias_ta.setCoordinate(tria_idx1*3 + 0, lt1._a._p);
        _sgo_pick._trias_ta.setCoordinate(tria_idx1*3 + 1, lt1._b._p);
        _sgo_pick._trias_ta.setCoordinate(tria_idx1*3 + 2, lt1._c._p);

        _sgo_pick._trias_ta.setCoordinate(tria_idx2*3 + 0, lt2._a._p);
        _sgo_pick._trias_ta.setCoordinate(tria_idx2*3 + 1, lt2._b._p);
        _sgo_pick._trias_ta.setCoordinate(tria_idx2*3 + 2, lt2._c._p);

        // Redraws the flipped edge's line at its new endpoints.
        update_edge(le);
    }

    /**
     * Writes one vertex colour into the live PointArray.
     */
    private void set_vert_shape_color(int idx, Color3f col3f){
        _pa_verts.setColor(idx, col3f);
    }

    /**
     * Writes the same colour to the three corner slots 3*idx to 3*idx+2 of the visible
     * TriangleArray.
     */
    private void set_tria_shape_color(int idx, Color3f col3f){
        _sgo_real._trias_ta.setColor(3*idx + 0, col3f);
        _sgo_real._trias_ta.setColor(3*idx + 1, col3f);
        _sgo_real._trias_ta.setColor(3*idx + 2, col3f);
    }

    /**
     * Changes the polygon mode of the visible triangles only; the pick scene stays filled.
     */
    public void enable_wireframe(boolean wire){
        if(wire)
            _sgo_real._trias_poly_att.setPolygonMode(PolygonAttributes.POLYGON_LINE);
        else{
            _sgo_real._trias_poly_att.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        }
    }

    public void show_edge(LinkedTriaSurface.LinkedEdge le){
        LineArray la = new LineArray(2, LineArray.COORDINATES);
        la.setCoordinate(0, le._a._p);
        la.setCoordinate(1, le._b._p);
    }

    /**
     * Toggles the vertex shape through its RenderingAttributes; needs set_model to have run, since
     * the printed count reads the geometry it set.
     */
    public void show_vert_lables(boolean show){
        _show_vert_labels = show;
        _shp_verts.getAppearance().getRenderingAttributes().setVisible(_show_vert_labels);
        System.out.println("showing vert labels = " + _show_vert_labels);
        System.out.println("_shp_verts count = " + ((PointArray)_shp_verts.getGeometry()).getVertexCount());
    }

    /**
     * Triangles stay visible and only their colours change, so every triangle is recoloured; the
     * null check skips this before a model is loaded.
     */
    public void show_tria_lables(boolean show){
        _show_tria_labels = show;
        if(_sgo_real._trias_ta!=null){
            for(LinkedTriaSurface.LinkedTria lt : _model._flist)
                update_tria(lt);
        }
    }

    /**
     * Edge counterpart of show_vert_lables; the printed count divides line vertices by two to give
     * edges.
     */
    public void show_edge_lables(boolean show){
        _show_edge_labels = show;
        _shp_edges.getAppearance().getRenderingAttributes().setVisible(_show_edge_labels);
        System.out.println("showing edge labels = " + _show_edge_labels);
        System.out.println("_shp_edge count = " + ((LineArray)_shp_edges.getGeometry()).getVertexCount()/2);
    }

    /**
     * Refreshes only while vertex labels are shown, and ignores null.
     */
    public void update_vert_labels(LinkedTriaSurface.LinkedVert lv){
        if(lv != null && _show_vert_labels)
            update_vert(lv);
    }

    public void update_edge_labels(LinkedTriaSurface.LinkedEdge le){
        if(le != null && _show_edge_labels)
            update_edge(le);
    }

    public boolean get_vert_label_visible(){
        return _show_vert_labels;
    }

    public boolean get_tria_label_visible(){
        return _show_tria_labels;
    }

    public boolean get_edge_label_visible(){
        return _show_edge_labels;
    }

    /**
     * Turns orbit rotation and translation on; zoom is not changed here.
     */
    public void set_ob_enabled(){
        _ob.setTranslateEnable(true);
        _ob.setRotateEnable(true);
    }

    /**
     * Turns orbit rotation and translation off; zoom is not changed here.
     */
    public void set_ob_disabled(){
        _ob.setTranslateEnable(false);
        _ob.setRotateEnable(false);
    }

    /**
     * Set wherever the pick scene or its view changes and cleared after the next off-screen
     * render, so unchanged picks skip rendering.
     */
    boolean _rendering_required = true;
    /**
     * Brings the pick canvas in line with the visible one before a pick: on any size difference it
     * resizes, copies the screen's physical size, allocates an image of the canvas size and flags
     * a render; if view transforms differ it copies the visible one. It renders and waits only
     * when flagged.
     */
    public void update_pick_canvas(){
        Transform3D t_real = new Transform3D();
        Transform3D t_pick = new Transform3D();

        TransformGroup tg_real = _sgo_real._su.getViewingPlatform().getViewPlatformTransform();
        TransformGroup tg_pick = _sgo_pick._su.getViewingPlatform().getViewPlatformTransform();

        tg_real.getTransform(t_real);
        tg_pick.getTransform(t_pick);

        Screen3D s3d_real = getScreen3D();
        Screen3D s3d_pick = _my_pick_canvas.getScreen3D();

        Dimension screen_dim_real = s3d_real.getSize();
        Dimension screen_dim_pick = s3d_pick.getSize();

        if(!screen_dim_real.equals(screen_dim_pick)
           || !_my_pick_canvas.getSize().equals(getSize())){

            _my_pick_canvas.setSize(getSize());

            s3d_pick.setSize(screen_dim_real);
            // Copying the physical screen size as well as the pixel size keeps the view
            // computations of both canvases matching.
            s3d_pick.setPhysicalScreenWidth(s3d_real.getPhysicalScreenWidth());
            s3d_pick.setPhysicalScreenHeight(s3d_real.getPhysicalScreenHeight());

            _pick_img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
            _my_pick_canvas.setOffScreenBuffer(new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, _pick_img));

            _rendering_required = true;
        }

        if(!t_real.equals(t_pick)){
            tg_pick.setTransform(t_real);
            _rendering_required = true;
        }

        if(_rendering_required){
            _my_pick_canvas.renderOffScreenBuffer();
            // Waiting makes the image complete before it is read back.
            _my_pick_canvas.waitForOffScreenRendering();

            // The picking methods read pixels from this field.
            _pick_img = _my_pick_canvas.getOffScreenBuffer().getImage();
            if(_debug_win.isVisible()){
                _debug_win.setSize(getSize());
                _debug_win.repaint();
            }

            _rendering_required = false;
        }
    }

    public static int SCAN_RADIUS = 3;
    /**
     * Decodes the triangle index under pixel (x, y) from the last pick image; x and y must lie
     * inside the image, and -1 means no triangle.
     */
    public int get_pick_index(int x, int y){
        Raster r = _pick_img.getData();
        int w = r.getWidth();
        int[] buffer = ((DataBufferInt)r.getDataBuffer()).getData();
        // Masking drops alpha: a pixel of 0xFF00012C gives 0x12C, 300, minus 1, which is triangle
        // 299.
        return (buffer[y*w + x] & 0x00FFFFFF) - PICK_OFFSET;
    }

    /**
     * Collects distinct triangles whose pick colour appears in the square from x-radius up to but
     * not including x+radius, the same for y, clipped to the image; order is first appearance in a
     * row-by-row scan.
     */
    public LinkedList<LinkedTriaSurface.LinkedTria> get_trias_in_range(int x, int y, int radius){
        Raster r = _pick_img.getData();
        int w = r.getWidth();
        int h = r.getHeight();
        int[] buffer = ((DataBufferInt)r.getDataBuffer()).getData();

        int xmin = Math.max(0, x-radius);
        int ymin = Math.max(0, y-radius);
        int xmax = Math.min(w, x+radius);
        int ymax = Math.min(h, y+radius);

        LinkedList<LinkedTriaSurface.LinkedTria> trias = new LinkedList<LinkedTriaSurface.LinkedTria>();

        int value, xi, yi;
        LinkedTriaSurface.LinkedTria lt;
        for(yi=ymin; yi<ymax; yi++)
            for(xi=xmin; xi<xmax; xi++){
                value = (buffer[yi*w + xi] & 0x00FFFFFF) - PICK_OFFSET;
                if(value>=0){
                    // MyEditorModel._trias maps the decoded index to its triangle.
                    lt = MyEditorModel._trias[value];
                    // contains on a LinkedList keeps duplicates out at linear cost per pixel.
                    if(!trias.contains(lt))
                        trias.add(lt);
                }
            }
        return trias;
    }

    /**
     * Refreshes the pick image, gathers triangles within 6 pixels and keeps only vertices shared
     * by all of them, returning one only when exactly one remains. Near a corner shared by five
     * triangles the intersection is that corner; with a single triangle in range three remain and
     * the result is null.
     */
    public LinkedTriaSurface.LinkedVert get_closest_vert(int x, int y){
        update_pick_canvas();
        LinkedTriaSurface.LinkedVert closest = null;

        LinkedList<LinkedTriaSurface.LinkedTria> trias = get_trias_in_range(x, y, 6);
        if(!trias.isEmpty()){
            Iterator<LinkedTriaSurface.LinkedTria> lti = trias.iterator();
            LinkedTriaSurface.LinkedTria tria = lti.next();
            ArrayList<LinkedTriaSurface.LinkedVert> verts = new ArrayList<LinkedTriaSurface.LinkedVert>();
            verts.add(tria._a);
            verts.add(tria._b);
            verts.add(tria._c);

            while(lti.hasNext()){
                tria = lti.next();

                LinkedTriaSurface.LinkedVert v;
                // Iterates backwards so removing entry i does not shift entries still to be
                // checked.
                for(int i=verts.size()-1; i>=0; i--){
                    v = verts.get(i);

                    // contains returns an int, with 0 meaning v is not a corner of tria.
                    if(tria.contains(v)==0)
                        verts.remove(i);
                }
            }
            if(verts.size()==1)
                closest = verts.get(0);

            return closest;
        }
        return closest;
    }

    /**
     * Uses the single pixel under the cursor, with no search radius.
     */
    public LinkedTriaSurface.LinkedTria get_closest_tria(int x, int y){
        update_pick_canvas();
        int value = get_pick_index(x, y);
        LinkedTriaSurface.LinkedTria closest = null;
        if(value>=0)
            closest = MyEditorModel._trias[value];
        return closest;
    }

    /**
     * Edge version of get_closest_vert: two triangles meeting along an edge leave exactly that
     * edge, while a lone triangle leaves three edges and gives null.
     */
    public LinkedTriaSurface.LinkedEdge get_closest_edge(int x, int y){
        update_pick_canvas();
        LinkedTriaSurface.LinkedEdge closest = null;

        LinkedList<LinkedTriaSurface.LinkedTria> trias = get_trias_in_range(x, y, 6);
        if(!trias.isEmpty()){
            Iterator<LinkedTriaSurface.LinkedTria> lti = trias.iterator();
            LinkedTriaSurface.LinkedTria tria = lti.next();

            ArrayList<LinkedTriaSurface.LinkedEdge> edges = new ArrayList<LinkedTriaSurface.LinkedEdge>();
            edges.add(tria._ab);
            edges.add(tria._bc);
            edges.add(tria._ca);

            while(lti.hasNext()){
                tria = lti.next();

                LinkedTriaSurface.LinkedEdge e;
                for(int i=edges.size()-1; i>=0; i--){
                    e = edges.get(i);

                    if(tria.contains(e)==0)
                        edges.remove(i);
                }
            }
            if(edges.size()==1)
                closest = edges.get(0);

            return closest;
        }
        return closest;
    }

    /**
     * Called by the FPSCounter once its reporter is set to this canvas.
     */
    public void report_fps(double fps){
        YDMEditor._win.setTitle("YDM Editor - " + fps);
    }

    /**
     * A null reporter stops calls to report_fps, and the window title is reset.
     */
    public void show_fps(boolean show){
        if(show)
            _fps_counter.set_reporting(this);
        else{
            _fps_counter.set_reporting(null);
            YDMEditor._win.setTitle("YDM Editor");
        }
    }

    /**
     * Sizes the debug window to the canvas before showing or hiding it.
     */
    public void show_debug_pick_canvas(boolean show){
        _debug_win.setSize(getSize());
        _debug_win.repaint();
        _debug_win.setVisible(show);
    }

    /**
     * Dispatches editor model messages by type; m._obj carries a list of changed elements, a label
     * or an edge depending on the type, and each branch casts it to match. Vertex and edge
     * selection changes rebuild the selection shapes, triangle selection recolours the listed
     * triangles, label changes refresh the label's elements, and geometry changes rebuild
     * everything through set_model.
     */
    public void update(YObservable yo, Message m){
        if(m._type == MyEditorModel.M_LOADED)
            set_model(MyEditorModel.get_instance().get_dms());

        else if(m._type == MyEditorModel.M_VERT_SEL_CHANGED)
            update_vert_selection();

        else if(m._type == MyEditorModel.M_TRIA_SEL_CHANGED){
            LinkedList<LinkedTriaSurface.LinkedTria> change = (LinkedList<LinkedTriaSurface.LinkedTria>)m._obj;
            update_tria(change);
        }
        else if(m._type == MyEditorModel.M_EDGE_SEL_CHANGED)
            update_edge_selection();

        else if(m._type == MyEditorModel.M_VERT_LABEL_PRIMITIVES_CHANGED){
            LinkedList<LinkedTriaSurface.LinkedVert> change = (LinkedList<LinkedTriaSurface.LinkedVert>)m._obj;
            update_vert(change);
        }
        else if(m._type == MyEditorModel.M_TRIA_LABEL_PRIMITIVES_CHANGED){
            LinkedList<LinkedTriaSurface.LinkedTria> change = (LinkedList<LinkedTriaSurface.LinkedTria>)m._obj;
            update_tria(change);
        }
        else if(m._type == MyEditorModel.M_EDGE_LABEL_PRIMITIVES_CHANGED){
            LinkedList<LinkedTriaSurface.LinkedEdge> change = (LinkedList<LinkedTriaSurface.LinkedEdge>)m._obj;
            update_edge(change);
        }
        else if(   m._type == MyEditorModel.M_VERT_LABEL_ATTRIBUTES_CHANGED
                || m._type == MyEditorModel.M_VERT_LABEL_DELETED){
            Label<LinkedTriaSurface.LinkedVert> label = (Label<LinkedTriaSurface.LinkedVert>)m._obj;
            update_vert(label.get_elements());
        }

        else if(   m._type == MyEditorModel.M_TRIA_LABEL_ATTRIBUTES_CHANGED
                || m._type == MyEditorModel.M_TRIA_LABEL_DELETED){
            Label<LinkedTriaSurface.LinkedTria> label = (Label<LinkedTriaSurface.LinkedTria>)m._obj;
            update_tria(label.get_elements());
        }

        else if(   m._type == MyEditorModel.M_EDGE_LABEL_ATTRIBUTES_CHANGED
                || m._type == MyEditorModel.M_EDGE_LABEL_DELETED){
            Label<LinkedTriaSurface.LinkedEdge> label = (Label<LinkedTriaSurface.LinkedEdge>)m._obj;
            update_edge(label.get_elements());
        }

        else if(m._type == MyEditorModel.M_GEOMETRY_CHANGE){
            set_model(MyEditorModel.get_instance().get_dms());
            _rendering_required = true;
        }
        else if(m._type == MyEditorModel.M_EDGE_FLIP){
            LinkedTriaSurface.LinkedEdge le = (LinkedTriaSurface.LinkedEdge)m._obj;
            react_on_edge_flip(le);
            // A flip moves corners in the pick scene, so the pick image must be rendered again.
            _rendering_required = true;
        }

    }

    /**
     * Removes a shape made by create_shape by detaching its parent BranchGroup from the scaled
     * group; a shape not in _other_shapes only produces an error message.
     */
    public void remove_shape(Shape3D shp){
        if(_other_shapes.contains(shp)){
            _sgo_real._tg_scale.removeChild(shp.getParent());
            _other_shapes.remove(shp);
        }
        else
            System.err.println("Error: Trying to remove a shape that did not exist");
    }

    /**
     * Sets line geometry on shp: connected joins consecutive points as segments i to i+1,
     * unconnected treats the points as pairs; null points clears the geometry.
     */
    public void set_lines(Shape3D shp, Point3d[] points, boolean connected){
        LineArray la = null;
        if(points!=null){
            if(connected){
                la = new LineArray(points.length*2, LineArray.COORDINATES);
                for(int i=0; i<points.length-1; i++){
                    la.setCoordinate(i*2 + 0, points[i]);
                    la.setCoordinate(i*2 + 1, points[i+1]);
                }
            }
            else{
                la = new LineArray(points.length, LineArray.COORDINATES);
                la.setCoordinates(0, points);
            }
        }
        shp.setGeometry(la);
    }

    /**
     * Wraps the shape in a detachable BranchGroup because only BranchGroups can be added to or
     * removed from a live scene graph; ALLOW_PARENT_READ lets remove_shape find that group.
     */
    public Shape3D create_shape(Color col){
        Shape3D shp = new Shape3D();
        shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        shp.setCapability(Shape3D.ALLOW_PARENT_READ);
        BranchGroup bg = new BranchGroup();
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.addChild(shp);
        _other_shapes.add(shp);
        _sgo_real._tg_scale.addChild(bg);
        shp.setAppearance(create_line_ap(new Color3f(col)));
        return shp;
    }

    /**
     * Shapes made by create_shape, which remove_shape checks before detaching.
     */
    private final HashSet<Shape3D> _other_shapes = new HashSet<Shape3D>();

    private Appearance create_line_ap(Color3f color){
        Appearance ap = new Appearance();

        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(color);

        LineAttributes la = new LineAttributes();
        la.setLineWidth(4.0f);
        la.setLineAntialiasingEnable(true);

        PolygonAttributes poly_att = new PolygonAttributes();
        poly_att.setPolygonOffset(100.1f);

        RenderingAttributes ra = new RenderingAttributes();
        ra.setVisible(_show_edge_labels);
        ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);

        ap.setColoringAttributes(ca);
        ap.setLineAttributes(la);
        ap.setPolygonAttributes(poly_att);
        ap.setRenderingAttributes(ra);
        return ap;
    }

    /**
     * Draws the twelve edges of a box from eight corners: corners 0 to 3 form one loop, 4 to 7 the
     * other, and pairs 0-4, 1-5, 3-7 and 2-6 join them, giving 24 line vertices; null clears the
     * geometry.
     */
    public void set_box(Shape3D shp, Point3d[] obb){
        LineArray la = null;
        if(obb!=null){
            la = new LineArray(24, LineArray.COORDINATES);
            la.setCoordinate(0, obb[0]);
            la.setCoordinate(1, obb[1]);
            la.setCoordinate(2, obb[1]);
            la.setCoordinate(3, obb[2]);
            la.setCoordinate(4, obb[2]);
            la.setCoordinate(5, obb[3]);
            la.setCoordinate(6, obb[3]);
            la.setCoordinate(7, obb[0]);
            la.setCoordinate(8, obb[4]);
            la.setCoordinate(9, obb[5]);
            la.setCoordinate(10, obb[5]);
            la.setCoordinate(11, obb[6]);
            la.setCoordinate(12, obb[6]);
            la.setCoordinate(13, obb[7]);
            la.setCoordinate(14, obb[7]);
            la.setCoordinate(15, obb[4]);
            la.setCoordinate(16, obb[0]);
            la.setCoordinate(17, obb[4]);
            la.setCoordinate(18, obb[1]);
            la.setCoordinate(19, obb[5]);
            la.setCoordinate(20, obb[3]);
            la.setCoordinate(21, obb[7]);
            la.setCoordinate(22, obb[2]);
            la.setCoordinate(23, obb[6]);
        }
        shp.setGeometry(la);
    }
}
