/*
 * Keeps a registry of named Java 3D shapes drawn into one renderer of the 3D viewport, with
 * methods to create, move, recolour, hide and delete them. The single instance is made on the
 * first getInstance call. It creates that renderer, adds it to the viewport and hangs each shape's
 * BranchGroup under the renderer's root group _bg. Primitive shapes (points, lines, arrows,
 * spheres, cylinders, planes, boxes) sit under a chain of five TransformGroups that the move,
 * rotate and scale calls rewrite later. DM shapes hold one Shape3D whose geometry and vertex
 * colours can be swapped in place. Positions come in as world coordinates and CoordinateConverter
 * turns them into grid coordinates; most render calls first drop whatever is stored under their
 * name, and image stack clear or loading messages delete all named shapes.
 */
package renderer.myrenderer;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Sphere;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.CoordinateConverter;
import main.ImageStack;
import main.MasterControl;
import main.seggen.dm.surface.DMSurface;
import main.view3d.Viewport3d;

import misc.linkedsurface.IndexData;
import misc.linkedsurface.LinkedTriaSurface;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

public class MyRenderer3dMethods implements YObserver{
	
	/**
	 * Holds the instance that getInstance creates on its first call and returns on every later
	 * one.
	 */
	private static MyRenderer3dMethods _instance = null;	
		
	/**
	 * Renderer owned by this class: created in the constructor from the viewport and the argument
	 * 1, registered with the viewport, then taken out again and set to null by remove().
	 */
	public MyRenderer3d _surface_examiner_renderer_3d;
	
	/**
	 * Root group for every stored shape group and for the temporary point group. It is set in the
	 * constructor from the renderer's branch group and replaced by setBG; the methods check it for
	 * null before attaching or detaching.
	 */
	private BranchGroup _bg;
	public TransformGroup _tg;
	
	/**
	 * DM shapes by name. Each entry is a BranchGroup holding one Shape3D whose geometry and
	 * per-vertex colours the setDM and setGeometry methods change in place.
	 */
	private HashMap<String, DMShapeStorage> dm_shape_storage;
	/**
	 * Primitive shapes by name, each holding the TransformGroup chain that moveShape, rotateShape
	 * and scaleShape rewrite. A name can be in both maps only through the colour overload of
	 * renderDMGeometry, since every other render path clears the name from both maps first.
	 */
	private HashMap<String, PrimitiveShapeStorage> primitive_shape_storage;
	
	/**
	 * The temporary point group is attached to _bg once, in the constructor, and is kept in
	 * neither map, so removeAll, unsetBG and setBG leave it where it is.
	 */
	private BranchGroup _bg_tmp_points;
	private Shape3D _shp_tmp_points;
	private LinkedList<Point3d> _ll_tmp_points;
	
	/**
	 * Container whose BranchGroup roots a five-level TransformGroup chain. A shape added under
	 * _scaling is transformed first by _scaling, then by _rotation, _revert, _translation and last
	 * _addTransformation, because in Java 3D a parent's transform applies to the result of its
	 * children's.
	 */
	public class PrimitiveShapeStorage{
		/**
		 * Detachable root of the chain; this group is what gets attached to and removed from the
		 * outer _bg.
		 */
		public BranchGroup _bg;
		
		/**
		 * Outermost stage; every render method passes identity here, and no method in this class
		 * changes it later.
		 */
		public TransformGroup _addTransformation;
		/**
		 * Translation to the shape's grid position; moveShape replaces it as a whole.
		 */
		public TransformGroup _translation;
		/**
		 * Per-axis scale by the reciprocal of the image stack spacing for arrows' cones, spheres,
		 * cylinders, planes and boxes. It is identity for points and lines, whose coordinates are
		 * converted already, and no method rewrites it after creation.
		 */
		public TransformGroup _revert;
		/**
		 * Rotation that turns the unit primitive onto the wanted direction; either rotateShape
		 * overload replaces it.
		 */
		public TransformGroup _rotation;
		/**
		 * Innermost stage that sizes the unit primitive: the radius for spheres, radius and height
		 * for cylinders, the scale vector for boxes. scaleShape replaces it.
		 */
		public TransformGroup _scaling;
		
		/**
		 * Each TransformGroup comes from the outer instance's getNewTG, so its transform and
		 * children can change while live. The given transforms are set into them, and they are
		 * linked as bg, addTransformation, translation, revert, rotation, scaling; the caller must
		 * add its shape under _scaling and attach _bg to the scene.
		 */
		PrimitiveShapeStorage(
				BranchGroup bg, 
				Transform3D addTransformation, 
				Transform3D translation, 
				Transform3D revert, 
				Transform3D rotation, 
				Transform3D scaling
				){
			_bg = bg;
			_addTransformation = getNewTG();
			_translation = getNewTG();
			_revert = getNewTG();
			_rotation = getNewTG();
			_scaling = getNewTG();
			_addTransformation.setTransform(addTransformation);
			_translation.setTransform(translation);
			_revert.setTransform(revert);
			_rotation.setTransform(rotation);
			_scaling.setTransform(scaling);
			_bg.addChild(_addTransformation);
			_addTransformation.addChild(_translation);
			_translation.addChild(_revert);
			_revert.addChild(_rotation);
			_rotation.addChild(_scaling);
		}
	}
	
	/**
	 * Pairs a detachable BranchGroup with the one Shape3D it parents. A DM shape is hidden, shown
	 * or removed through the group and edited through the shape.
	 */
	public class DMShapeStorage{
		public BranchGroup _bg;
		public Shape3D _shp;
		
		DMShapeStorage(BranchGroup bg, Shape3D shp){
			_bg = bg;
			_shp = shp;
			_bg.addChild(_shp);
		}
	}
		
	
	/**
	 * Initial one-vertex geometry for the temporary point shape. As a field initializer it is set
	 * before the constructor body runs and uses it; clearTmpPoints and updateTmpPoints replace it
	 * on the shape.
	 */
	private PointArray _pa_tmp_points = new PointArray(1, PointArray.COORDINATES);
	
	/**
	 * Private, so instances only come from getInstance. The maps are created before setBG runs
	 * because setBG iterates them; both are still empty here, so setBG only records the renderer's
	 * branch group.
	 */
	private MyRenderer3dMethods(){
		// Registers for messages under this topic; update deletes all named shapes when a clear or
		// loading-start message arrives.
		MasterControl.get_is().addObserver(this, "MyRendererWantsToDeleteEverything");
		dm_shape_storage = new HashMap<String, MyRenderer3dMethods.DMShapeStorage>();
		primitive_shape_storage = new HashMap<String, MyRenderer3dMethods.PrimitiveShapeStorage>();
		
		Viewport3d v3d = MasterControl.get_v3d();
		_surface_examiner_renderer_3d = new MyRenderer3d(v3d, 1);
		v3d.add_renderer(_surface_examiner_renderer_3d);
		this.setBG(_surface_examiner_renderer_3d.getBranchGroup());
		
		// Temporary points are drawn as white antialiased points of size 2.5. ALLOW_GEOMETRY_WRITE
		// is set before the shape goes live so that its geometry can be swapped later.
		_ll_tmp_points = new LinkedList<Point3d>();
    	_shp_tmp_points = new Shape3D(_pa_tmp_points);
    	Appearance appearance = new Appearance();
    	appearance.setCapability(12);
    	ColoringAttributes coloringAttributes = new ColoringAttributes();
    	coloringAttributes.setColor(new Color3f(1.0f, 1.0f, 1.0f));
    	PointAttributes pointAttributes = new PointAttributes();
    	pointAttributes.setPointSize(2.5f);
    	pointAttributes.setPointAntialiasingEnable(true);
		RenderingAttributes renderingAttributes = new RenderingAttributes();
		renderingAttributes.setCapability(6);
		appearance.setColoringAttributes(coloringAttributes);
    	appearance.setPointAttributes(pointAttributes);
    	appearance.setRenderingAttributes(renderingAttributes);
    	_shp_tmp_points.setAppearance(appearance);
    	_shp_tmp_points.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    	_shp_tmp_points.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
    	// This group hangs directly under _bg instead of in a map.
    	_bg_tmp_points = getNewBG();
    	_bg_tmp_points.addChild(_shp_tmp_points);
    	_bg.addChild(_bg_tmp_points);
	}
	/**
	 * On the first call this creates the instance, and with it the renderer and its viewport
	 * registration; later calls return the same object.
	 */
	public static MyRenderer3dMethods getInstance(){
		if(_instance == null){
			_instance = new MyRenderer3dMethods();
		}
		return _instance;
	}
	/**
	 * Detaches every stored shape group from _bg through unsetBG, keeping both maps, and takes the
	 * renderer out of the viewport. _bg still points at the old branch group, so render calls
	 * attach there until setBG supplies a new one.
	 */
	public void remove(){
		Viewport3d v3d = MasterControl.get_v3d();		
		getInstance().unsetBG();
		v3d.rem_renderer(_surface_examiner_renderer_3d);
		_surface_examiner_renderer_3d = null;
	}
	
	/**
	 * Switches the root group and attaches every stored primitive and DM group under it, including
	 * groups hidden with setInvisible, so hidden shapes show again. A Java 3D node can have only
	 * one parent, so the groups must be detached first, as unsetBG does. The temporary point group
	 * is not moved.
	 */
	public void setBG(BranchGroup bg){
		_bg = bg;
		for(PrimitiveShapeStorage pss: primitive_shape_storage.values()){
			_bg.addChild(pss._bg);
		}
		for(DMShapeStorage dmss: dm_shape_storage.values()){
			_bg.addChild(dmss._bg);
		}
		
		
	}
	/**
	 * Detaches every stored group from the current _bg but leaves the maps and _bg unchanged, so
	 * setBG can attach them again elsewhere.
	 */
	public void unsetBG(){
		
		for(PrimitiveShapeStorage pss: primitive_shape_storage.values()){
			_bg.removeChild(pss._bg);
		}
		for(DMShapeStorage dmss: dm_shape_storage.values()){
			_bg.removeChild(dmss._bg);
		}				
	}
	
	
	/**
	 * Builds a TransformGroup holding the identity, with read and write capabilities for its
	 * transform and children. Java 3D refuses such changes on live nodes without them, and
	 * moveShape, rotateShape and scaleShape depend on the transform write capability.
	 */
	public TransformGroup getNewTG(){
		TransformGroup tg = new TransformGroup();
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tg.setTransform(new Transform3D());
		return tg;
	}
	/**
	 * Builds a BranchGroup whose children may be read, added and removed after it is live.
	 * ALLOW_DETACH lets a live group be taken out of the scene, as remove, setInvisible and
	 * unsetBG do.
	 */
	public BranchGroup getNewBG(){
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		return bg;
	}
	/**
	 * Returns a unit vector perpendicular to axis, used to turn a vector onto its opposite.
	 */
	private static Vector3d perpendicularAxis(Vector3d axis){
		// Crosses axis with the x axis when |axis.x| < |axis.y| and with the y axis otherwise, so
		// for any non-zero axis the two are never parallel and the product is non-zero. Example:
		// axis (0,1,0) picks (1,0,0) and gives (0,0,-1); axis (0,0,1) picks (0,1,0) and gives
		// (-1,0,0).
		Vector3d other = Math.abs(axis.x) < Math.abs(axis.y) ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		Vector3d perpendicular = new Vector3d();
		perpendicular.cross(axis, other);
		perpendicular.normalize();
		return perpendicular;
	}
	/**
	 * Sets axisAndAngle to the rotation that turns from onto to. Parallel vectors give a zero cross
	 * product, which has no direction to normalize, so a rotation of 0 about from is used; opposite
	 * vectors turn by half a turn about a perpendicular axis. The thresholds are in degrees.
	 */
	private static void setRotationOnto(AxisAngle4d axisAndAngle, Vector3d from, Vector3d to){
		// The axis is computed before the case test but used only in the general case, so its
		// value for parallel or opposite vectors does not matter.
		Vector3d rotationAxis = new Vector3d();
		rotationAxis.cross(from, to);
		rotationAxis.normalize();
		// angle() returns radians in 0 to π, converted to degrees only for the two threshold
		// tests, and both vectors need a non-zero length for it to give a number. Example: from
		// (0,1,0) to (0,0,1) gives axis (1,0,0) and π/2, a quarter turn about x that takes y onto
		// z.
		double angle = from.angle(to);
		if(Math.toDegrees(angle) < 1.0e-3){
			axisAndAngle.set(from, 0);
		}else if(Math.toDegrees(angle) > 180.0 - 1.0e-3){
			axisAndAngle.set(perpendicularAxis(from), Math.PI);
		}else{
			axisAndAngle.set(rotationAxis, angle);
		}
	}
	
	
	/**
	 * Hides the temporary points by giving the shape no geometry, then empties the list; the shape
	 * itself stays attached.
	 */
	public void clearTmpPoints(){
		PointArray pa = null;
		_shp_tmp_points.setGeometry(pa);
		_ll_tmp_points.clear();
	}
	/**
	 * Rebuilds the whole point geometry from the list on every call, copying each point into a
	 * fresh PointArray sized exactly to the list. An empty list leaves the shape with null
	 * geometry, as clearTmpPoints does.
	 */
	public void updateTmpPoints(){
		LinkedList<Point3d> ll = getTmpPoints();
		
		
		PointArray pa = null;
		if(ll.size() != 0){
			pa = new PointArray(getTmpPoints().size(), PointArray.COORDINATES);
			Iterator<Point3d> vi = getTmpPoints().iterator();
			int i = 0;
			while (vi.hasNext()){
				Point3d v = vi.next();
				pa.setCoordinate(i++ , new Point3d(v));
			}
		}
		_shp_tmp_points.setGeometry(pa);
	}
	/**
	 * Stores the point in grid coordinates, converted from world coordinates, then redraws all
	 * temporary points, so n calls rebuild the array n times.
	 */
	public void renderTmpPoint(Point3d p){
    	CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
    	
    	p = new Point3d(cc.world_to_grid_p3d(p));
		_ll_tmp_points.add(p);
		updateTmpPoints();
	}
	/**
	 * Returns the live list, not a copy; changes made through it appear on screen only after
	 * updateTmpPoints.
	 */
	public LinkedList<Point3d> getTmpPoints(){
		return _ll_tmp_points;
	}

	
	/**
	 * Draws a DM surface geometry in white with the given transparency, under a shiny white
	 * specular material and with no face culling, so both sides show. The geometry is drawn as
	 * given, with no transform or world-to-grid conversion; test treats its coordinates as grid
	 * coordinates. The setGeometry methods later cast it to IndexedTriangleArray.
	 */
	public void renderDMGeometry(Geometry geometry, String name, float alpha){
		// Any shape under this name in either map is removed first, so repeated calls replace the
		// shape instead of stacking copies.
		this.remove(name);
		HashMap<String, DMShapeStorage> shapeHashmap = dm_shape_storage;
		RenderingAttributes renderingAttributes = new RenderingAttributes();
		renderingAttributes.setCapability(6);
		Material material = new Material();
		material.setAmbientColor(new Color3f(1.0f, 1.0f, 1.0f));
		material.setDiffuseColor(new Color3f(1.0f, 1.0f, 1.0f));
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        material.setShininess(50.0f);
        material.setSpecularColor(new Color3f(1.0f, 1.0f, 1.0f));
        ColoringAttributes coloringAttributes= new ColoringAttributes();
        coloringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
        coloringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        coloringAttributes.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
        TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
        transparencyAttributes.setTransparencyMode(TransparencyAttributes.NICEST);
        // In Java 3D transparency 0 is opaque and 1 is fully transparent, so alpha acts as a
        // transparency here.
        transparencyAttributes.setTransparency(alpha);
        PolygonAttributes polygonAttributes = new PolygonAttributes();
        polygonAttributes.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        polygonAttributes.setCullFace(PolygonAttributes.CULL_NONE);
        polygonAttributes.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        Appearance appearance = new Appearance();
        appearance.setCapability(13);
        appearance.setCapability(12);
        appearance.setCapability(8);
        appearance.setCapability(9);
        appearance.setMaterial(material);
        appearance.setRenderingAttributes(renderingAttributes);
        appearance.setColoringAttributes(coloringAttributes);
        appearance.setPolygonAttributes(polygonAttributes);
        appearance.setTransparencyAttributes(transparencyAttributes);
        
    		
		Shape3D shape = new Shape3D();
    	shape.setGeometry(geometry);
    	shape.setAppearance(appearance);
    	shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
    	shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    	shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
    	shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
    	
    	BranchGroup bg = getNewBG();
    	DMShapeStorage shapeStorage = new DMShapeStorage(bg, shape);
    	shapeHashmap.put(name, shapeStorage);
    	// With no root group yet the shape is only stored, and setBG attaches it later.
    	if(_bg != null){				
			_bg.addChild(shapeStorage._bg);
		}
	}
	/**
	 * Draws one antialiased point of the given size at the converted position, written straight
	 * into the geometry, so every transform in its container stays identity. A later moveShape
	 * therefore adds its converted point on top of this position.
	 */
	public void renderPoint(Point3d point, Color3f color, double size, String name){
		this.remove(name);
		HashMap<String, PrimitiveShapeStorage> shapeHashmap = primitive_shape_storage;
		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
		
		
		Shape3D shape = new Shape3D();
		
		PointAttributes pointAttributes = new PointAttributes();
		pointAttributes.setPointSize((float)size);
		pointAttributes.setPointAntialiasingEnable(true);
		RenderingAttributes renderingAttributes = new RenderingAttributes();
		renderingAttributes.setCapability(6);
		Appearance appearance = new Appearance();
		appearance.setCapability(12);
		Transform3D initScaling = new Transform3D();
		Transform3D initRotation = new Transform3D();
		Transform3D revertYaDiVScaling = new Transform3D();
		Transform3D initTranslation = new Transform3D();
		ColoringAttributes coloringAttributes = new ColoringAttributes();
		coloringAttributes.setColor(color);
		appearance.setColoringAttributes(coloringAttributes);
		appearance.setPointAttributes(pointAttributes);
		appearance.setRenderingAttributes(renderingAttributes);
		PointArray pa = new PointArray(1, PointArray.COORDINATES);
		
		pa.setCoordinate(0, cc.world_to_grid_p3d(point));
		
		shape.setAppearance(appearance);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setGeometry(pa);
		
		// All four transforms are identity here; the chain exists only so the point can later be
		// moved, rotated or scaled by name.
		PrimitiveShapeStorage standardContainer = new PrimitiveShapeStorage(getNewBG(), 
				new Transform3D(), 
				initTranslation,
				revertYaDiVScaling, 
				initRotation,
				initScaling);
		
		standardContainer._scaling.addChild(shape);
		shapeHashmap.put(name, standardContainer);
    	if(_bg != null){				
			_bg.addChild(standardContainer._bg);
		} 
	}
	/**
	 * Draws every point of the list as one shape with a shared colour and size. An empty list does
	 * nothing, not even removing an earlier shape of this name. Otherwise every stored name
	 * starting with name is removed first, so rendering "pts" also drops "pts2".
	 */
	public void renderPointArray(ArrayList<Point3d> list, Color3f color, double size, String name){
		if(list.size() > 0){
			this.removeAllStartingWith(name);
			HashMap<String, PrimitiveShapeStorage> shapeHashmap = primitive_shape_storage;
			CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
			
			
			Shape3D shape = new Shape3D();
			
			PointAttributes pointAttributes = new PointAttributes();
			pointAttributes.setPointSize((float)size);
			pointAttributes.setPointAntialiasingEnable(true);
			RenderingAttributes renderingAttributes = new RenderingAttributes();
			renderingAttributes.setCapability(6);
			Appearance appearance = new Appearance();
			appearance.setCapability(12);
			Transform3D initScaling = new Transform3D();
			Transform3D initRotation = new Transform3D();
			Transform3D revertYaDiVScaling = new Transform3D();
			Transform3D initTranslation = new Transform3D();
			ColoringAttributes coloringAttributes = new ColoringAttributes();
			coloringAttributes.setColor(color);
			appearance.setColoringAttributes(coloringAttributes);
			appearance.setPointAttributes(pointAttributes);
			appearance.setRenderingAttributes(renderingAttributes);
			PointArray pa = new PointArray(list.size(), PointArray.COORDINATES);
			
			
			// Vertex i of the geometry is list element i converted to grid coordinates; the array
			// was sized to the list, so the loop covers it exactly.
			for(int i = 0; i < pa.getVertexCount(); i++){
				pa.setCoordinate(i, cc.world_to_grid_p3d(list.get(i)));
			}
			shape.setAppearance(appearance);
			shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
			shape.setGeometry(pa);
			
			PrimitiveShapeStorage standardContainer = new PrimitiveShapeStorage(getNewBG(), 
					new Transform3D(), 
					initTranslation,
					revertYaDiVScaling, 
					initRotation,
					initScaling);
			
			standardContainer._scaling.addChild(shape);
			shapeHashmap.put(name, standardContainer);
	    	if(_bg != null){				
				_bg.addChild(standardContainer._bg);
			} 
		}
	}
	/**
	 * Draws one antialiased segment of the given width between two world points. Both points are
	 * converted to grid coordinates inside the geometry, leaving the container's transforms as
	 * identity.
	 */
	public void renderLine(Point3d startingPoint, Point3d endPoint, float thickness, Color3f color, String name){
		this.remove(name);
		HashMap<String, PrimitiveShapeStorage> shapeHashmap = primitive_shape_storage;
		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
		
		LineAttributes lineAttributes = new LineAttributes();
		lineAttributes.setLineWidth(thickness);
		lineAttributes.setLineAntialiasingEnable(true);
		RenderingAttributes renderingAttributes = new RenderingAttributes();
		renderingAttributes.setCapability(6);
		Appearance appearance = new Appearance();
		appearance.setCapability(12);
		ColoringAttributes coloringAttributes = new ColoringAttributes();
		coloringAttributes.setColor(color);
		appearance.setColoringAttributes(coloringAttributes);
		appearance.setLineAttributes(lineAttributes);
		appearance.setRenderingAttributes(renderingAttributes);
		Transform3D initScaling = new Transform3D();
		Transform3D initRotation = new Transform3D();
		Transform3D revertYaDiVScaling = new Transform3D();
		Transform3D initTranslation = new Transform3D();
		
		
		
		LineArray lineArray;
			
		lineArray = new LineArray(2, LineArray.COORDINATES);
		lineArray.setCoordinate(0, cc.world_to_grid_p3d(startingPoint));
		lineArray.setCoordinate(1, cc.world_to_grid_p3d(endPoint));
		Shape3D shape = new Shape3D();
		shape.setAppearance(appearance);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setGeometry(lineArray);
		
		PrimitiveShapeStorage standardContainer = new PrimitiveShapeStorage(getNewBG(), 
				new Transform3D(), 
				initTranslation,
				revertYaDiVScaling, 
				initRotation,
				initScaling);
		
		standardContainer._scaling.addChild(shape);
		shapeHashmap.put(name, standardContainer);
    	if(_bg != null){				
			_bg.addChild(standardContainer._bg);
		} 
	}
	/**
	 * Works like the two-point form, but the end point is start plus length along the normalized
	 * direction. Example: start (1,2,3), direction (0,0,2) and length 5 give unit (0,0,1) and end
	 * (1,2,8). The direction is copied before normalizing, so the caller's vector is unchanged.
	 */
	public void renderLine(Point3d startingPoint, Vector3d direction, float length, float thickness, Color3f color, String name){
		this.remove(name);
		HashMap<String, PrimitiveShapeStorage> shapeHashmap = primitive_shape_storage;
		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
		
		Vector3d directionVector = new Vector3d(direction);
		
		directionVector.normalize();
		
		
		Shape3D shape = new Shape3D();

		
		LineAttributes lineAttributes = new LineAttributes();
		lineAttributes.setLineWidth(thickness);
		lineAttributes.setLineAntialiasingEnable(true);
		RenderingAttributes renderingAttributes = new RenderingAttributes();
		renderingAttributes.setCapability(6);
		Appearance appearance = new Appearance();
		appearance.setCapability(12);
		ColoringAttributes coloringAttributes = new ColoringAttributes();
		coloringAttributes.setColor(color);
		appearance.setColoringAttributes(coloringAttributes);
		appearance.setLineAttributes(lineAttributes);
		appearance.setRenderingAttributes(renderingAttributes);
		Transform3D initScaling = new Transform3D();
		Transform3D initRotation = new Transform3D();
		Transform3D revertYaDiVScaling = new Transform3D();
		Transform3D initTranslation = new Transform3D();
		
		
		
		LineArray lineArray;
		
		lineArray = new LineArray(2, LineArray.COORDINATES);
		lineArray.setCoordinate(0, cc.world_to_grid_p3d(startingPoint));
		lineArray.setCoordinate(1, cc.world_to_grid_p3d(new Point3d(startingPoint.x + length * directionVector.x, startingPoint.y + length * directionVector.y, startingPoint.z + length * directionVector.z)));
		shape.setAppearance(appearance);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setGeometry(lineArray);
		
		PrimitiveShapeStorage standardContainer = new PrimitiveShapeStorage(getNewBG(), 
				new Transform3D(), 
				initTranslation,
				revertYaDiVScaling, 
				initRotation,
				initScaling);
		
		standardContainer._scaling.addChild(shape);
		shapeHashmap.put(name, standardContainer);
    	if(_bg != null){				
			_bg.addChild(standardContainer._bg);
		} 
	}
	/**
	 * Draws an arrow as a segment from start to start plus length along direction, with a cone
	 * centred on that end point. The segment goes straight onto the container's BranchGroup with
	 * converted coordinates, outside the chain. The cone sits under _scaling and is rotated,
	 * scaled by the reciprocal spacing and translated to the end point, so moveShape, rotateShape
	 * and scaleShape affect only the cone.
	 */
	public void renderArrow(Point3d startingPoint, Vector3d direction, float length, float thickness, Color3f color, String name){
		this.remove(name);
		HashMap<String, PrimitiveShapeStorage> shapeHashmap = primitive_shape_storage;
		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
		
		Vector3d directionVector = new Vector3d(direction);
		
		directionVector.normalize();
		
		// line attributes
		LineAttributes lineAttributes = new LineAttributes();
		lineAttributes.setLineWidth(thickness);
		lineAttributes.setLineAntialiasingEnable(true);
		RenderingAttributes renderingAttributes = new RenderingAttributes();
		renderingAttributes.setCapability(6);
		Appearance lineAppearance = new Appearance();
		lineAppearance.setCapability(12);
		ColoringAttributes lineColoringAttributes = new ColoringAttributes();
		lineColoringAttributes.setColor(color);
		lineAppearance.setColoringAttributes(lineColoringAttributes);
		lineAppearance.setLineAttributes(lineAttributes);
		lineAppearance.setRenderingAttributes(renderingAttributes);		
		
		
		
		Point3d endPoint = new Point3d(startingPoint.x + length * directionVector.x, startingPoint.y + length * directionVector.y, startingPoint.z + length * directionVector.z);
		LineArray lineArray;
		
		lineArray = new LineArray(2, LineArray.COORDINATES);
		lineArray.setCoordinate(0, cc.world_to_grid_p3d(startingPoint));
		lineArray.setCoordinate(1, cc.world_to_grid_p3d(endPoint));
		Shape3D shapeLine = new Shape3D();
		shapeLine.setAppearance(lineAppearance);
		shapeLine.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shapeLine.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shapeLine.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shapeLine.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shapeLine.setGeometry(lineArray);
		
	    // rotate the cone (built along the y axis) onto the arrow direction
		Vector3d yAxis = new Vector3d(0, 1, 0);
        // The direction is passed unnormalized; only its direction matters, since setRotationOnto
        // normalizes the cross product and angle() ignores length.
        Vector3d coneAxis = new Vector3d(direction);
        AxisAngle4d axisAndAngle = new AxisAngle4d();
        setRotationOnto(axisAndAngle, yAxis, coneAxis);
		
		// cone attributes
		Material material = new Material();
		material.setDiffuseColor(color);
		
		ColoringAttributes coneColoringAttributes = new ColoringAttributes();
		coneColoringAttributes.setColor(color);
		coneColoringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		coneColoringAttributes.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		
		Appearance coneAppearance = new Appearance();
		coneAppearance.setCapability(12);
		coneAppearance.setMaterial(material);
		// The cone reuses the line's RenderingAttributes object, so both appearances share it.
		coneAppearance.setRenderingAttributes(renderingAttributes);
		coneAppearance.setColoringAttributes(coneColoringAttributes);
		
		Transform3D initScaling = new Transform3D();
		Transform3D initRotation = new Transform3D();
		Transform3D revertYaDiVScaling = new Transform3D();
		Transform3D initTranslation = new Transform3D();
		
		initRotation.setRotation(axisAndAngle);
		revertYaDiVScaling.setScale(new Vector3d(
				1.0/MasterControl.get_is().get_spacing_x(), 
				1.0/MasterControl.get_is().get_spacing_y(), 
				1.0/MasterControl.get_is().get_spacing_z())
		);
		// The cone's centre, not its tip, is placed at the end point, because the Cone primitive
		// is centred on the origin along y.
		initTranslation.set(new Vector3d(cc.world_to_grid_p3d(endPoint)));
		
		
		// The radius is the line thickness plus 1.5 and the height is 6, both in the frame before
		// the reciprocal spacing scale. The cap and body geometries then go into one Shape3D, so
		// the container holds a single cone shape.
		Cone cone = new Cone(thickness+1.5f, 6, 
				Cone.GENERATE_NORMALS | Cone.GEOMETRY_NOT_SHARED, coneAppearance);
		
		Geometry coneGeometryCap =  cone.getShape(Cone.CAP).getGeometry();
		Geometry coneGeometryBody =  cone.getShape(Cone.BODY).getGeometry();		
		Shape3D shapeCone = new Shape3D();
		shapeCone.addGeometry(coneGeometryCap);
		shapeCone.addGeometry(coneGeometryBody);
		shapeCone.setAppearance(coneAppearance);
		shapeCone.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shapeCone.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shapeCone.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shapeCone.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		

		
		
		PrimitiveShapeStorage standardContainer = new PrimitiveShapeStorage(getNewBG(), 
				new Transform3D(), 
				initTranslation,
				revertYaDiVScaling, 
				initRotation,
				initScaling);
		
		standardContainer._scaling.addChild(shapeCone);
		standardContainer._bg.addChild(shapeLine);
		shapeHashmap.put(name, standardContainer);
    	if(_bg != null){				
			_bg.addChild(standardContainer._bg);
		} 
	}
	
	
	/**
	 * Draws a unit sphere scaled uniformly by radius, then by the reciprocal image spacing on each
	 * axis, and translated to the converted centre. Example: radius 3 with spacing (0.5, 0.5, 2)
	 * gives grid-space semi-axes of 6, 6 and 1.5.
	 */
	public void renderSphere(Point3d center, double radius, Color3f color, float alpha, String name){
		this.remove(name);
		HashMap<String, PrimitiveShapeStorage> shapeHashmap = primitive_shape_storage;
		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
		
		RenderingAttributes renderingAttributes = new RenderingAttributes();
		renderingAttributes.setCapability(6);
		Material material = new Material();
		material.setDiffuseColor(color);
		ColoringAttributes coloringAttributes = new ColoringAttributes();
		coloringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		coloringAttributes.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
		transparencyAttributes.setTransparencyMode(TransparencyAttributes.NICEST);
		transparencyAttributes.setTransparency(alpha);
		Appearance appearance = new Appearance();
		appearance.setCapability(12);
		appearance.setMaterial(material);
		appearance.setTransparencyAttributes(transparencyAttributes);
		appearance.setRenderingAttributes(renderingAttributes);
		appearance.setColoringAttributes(coloringAttributes);
		Transform3D initScaling = new Transform3D();
		Transform3D initRotation = new Transform3D();
		Transform3D revertYaDiVScaling = new Transform3D();
		Transform3D initTranslation = new Transform3D();
		
		initScaling.setScale(new Vector3d(radius, radius, radius));
		revertYaDiVScaling.setScale(new Vector3d(
				1.0/MasterControl.get_is().get_spacing_x(), 
				1.0/MasterControl.get_is().get_spacing_y(), 
				1.0/MasterControl.get_is().get_spacing_z())
		);
		initTranslation.set(new Vector3d(cc.world_to_grid_p3d(center)));
		
		
		// The Sphere primitive only supplies geometry; its geometry goes into a new Shape3D that
		// carries the capabilities set below.
		Sphere sphere = new Sphere(1, 
				Sphere.GENERATE_NORMALS | Sphere.GEOMETRY_NOT_SHARED, 
				appearance
		);
		
		Shape3D shape = new Shape3D();
		shape.setGeometry(sphere.getShape().getGeometry());
		shape.setAppearance(appearance); 
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		
		PrimitiveShapeStorage standardContainer = new PrimitiveShapeStorage(getNewBG(), 
				new Transform3D(), 
				initTranslation,
				revertYaDiVScaling, 
				initRotation,
				initScaling
		);
		
		standardContainer._scaling.addChild(shape);
		shapeHashmap.put(name, standardContainer);
    	if(_bg != null){				
			_bg.addChild(standardContainer._bg);
		}
	}
	/**
	 * Draws a cylinder from p1 to p2 from a unit cylinder of radius 1 and height 1, centred on the
	 * origin along y. The chain scales it to (radius, |p2-p1|, radius), rotates y onto p2-p1,
	 * scales by the reciprocal spacing and translates it to the converted midpoint.
	 */
	public void renderCylinder(Point3d p1, Point3d p2, double radius, Color3f color, float alpha, String name){
		this.remove(name);
		HashMap<String, PrimitiveShapeStorage> shapeHashmap = primitive_shape_storage;
		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
		
		
		Vector3d yAxis = new Vector3d(0, 1, 0);
        Vector3d cyclinderAxis = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        Vector3d tempVector = new Vector3d(cyclinderAxis);
        double height = cyclinderAxis.length();
        AxisAngle4d axisAndAngle = new AxisAngle4d();

        // Example: p1 (0,0,0) and p2 (0,0,4) give axis (0,0,4), height 4, centre (0,0,2) and a
        // quarter turn about x that takes y onto z.
        Point3d cylinderCenter = new Point3d(p1.x + 0.5 * cyclinderAxis.x, p1.y + 0.5 * cyclinderAxis.y, p1.z + 0.5 * cyclinderAxis.z);

        setRotationOnto(axisAndAngle, yAxis, tempVector);
		
        RenderingAttributes renderingAttributes = new RenderingAttributes();
        renderingAttributes.setCapability(6);
        Material material = new Material();
        material.setDiffuseColor(color);
        ColoringAttributes coloringAttributes = new ColoringAttributes();
		coloringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		coloringAttributes.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
		transparencyAttributes.setTransparencyMode(TransparencyAttributes.NICEST);
		transparencyAttributes.setTransparency(alpha);
        Appearance appearance = new Appearance();
		appearance.setCapability(12);
        appearance.setMaterial(material);
        appearance.setTransparencyAttributes(transparencyAttributes);
        appearance.setRenderingAttributes(renderingAttributes);
        appearance.setColoringAttributes(coloringAttributes);
        
        Transform3D initScaling = new Transform3D();
		Transform3D initRotation = new Transform3D();
		Transform3D revertYaDiVScaling = new Transform3D();
		Transform3D initTranslation = new Transform3D();
        
		initScaling.setScale(new Vector3d(radius, height, radius));
		initRotation.setRotation(axisAndAngle);
		revertYaDiVScaling.setScale(new Vector3d(
				1.0/MasterControl.get_is().get_spacing_x(), 
				1.0/MasterControl.get_is().get_spacing_y(), 
				1.0/MasterControl.get_is().get_spacing_z())
		);
		initTranslation.set(new Vector3d(cc.world_to_grid_p3d(cylinderCenter)));
		
        Cylinder cylinder = new Cylinder(1, 1, 
        		Cylinder.GENERATE_NORMALS | Cylinder.GEOMETRY_NOT_SHARED, 
        		appearance);
        
        // The body and both end caps go into one Shape3D, so the cylinder is one shape under
        // _scaling.
        Geometry geometryBottom =  cylinder.getShape(Cylinder.BOTTOM).getGeometry();
        Geometry geometryBody =  cylinder.getShape(Cylinder.BODY).getGeometry();
        Geometry geometryTop =  cylinder.getShape(Cylinder.TOP).getGeometry();
        
        
        Shape3D shape = new Shape3D();
        shape.addGeometry(geometryBottom);
        shape.addGeometry(geometryBody);
        shape.addGeometry(geometryTop);
        shape.setAppearance(appearance);
        shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
        
        PrimitiveShapeStorage standardContainer = new PrimitiveShapeStorage(getNewBG(), 
				new Transform3D(), 
				initTranslation,
				revertYaDiVScaling, 
				initRotation,
				initScaling);
		
		standardContainer._scaling.addChild(shape);
		shapeHashmap.put(name, standardContainer);
    	if(_bg != null){				
			_bg.addChild(standardContainer._bg);
		}        
	}
	/**
	 * Draws a square of side 2*scale in the z = 0 plane around the origin. The square is rotated
	 * so its z axis follows planeNormal, scaled per axis by the reciprocal spacing and translated
	 * to the converted centre. The size is built into the corners, so _scaling stays identity and
	 * scaleShape would multiply on top of it; for example, scale 5 gives corners from (-5,-5,0) to
	 * (5,5,0).
	 */
	public void renderPlane(Point3d planeCenter, Vector3d planeNormal, double scale, Color3f color, float alpha, String name){
		this.remove(name);
		HashMap<String, PrimitiveShapeStorage> shapeHashmap = primitive_shape_storage;
		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
		
		Point3d leftBottomCorner = new Point3d(-1*scale, -1*scale, 0);
		Point3d rightBottomCorner = new Point3d(scale, -1*scale, 0);
		Point3d rightTopCorner = new Point3d(scale, scale, 0);
		Point3d leftTopCorner = new Point3d(-1*scale, scale, 0);
		
		Vector3d zAxis = new Vector3d(0, 0, 1);

        // planeNormal is rebound to a copy, so normalizing leaves the caller's vector unchanged.
        planeNormal = new Vector3d(planeNormal);

        planeNormal.normalize();
        
        AxisAngle4d axisAndAngle = new AxisAngle4d();

        setRotationOnto(axisAndAngle, zAxis, planeNormal);
		
	    
		RenderingAttributes renderingAttributes = new RenderingAttributes();
		renderingAttributes.setCapability(6);
		Material material = new Material();
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		material.setDiffuseColor(color);
		material.setShininess(0.0f);
		material.setSpecularColor(new Color3f(0.5f, 0.5f, 0.5f));
		ColoringAttributes coloringAttributes = new ColoringAttributes();
		coloringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		coloringAttributes.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		coloringAttributes.setColor(color);
		TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
		transparencyAttributes.setTransparencyMode(TransparencyAttributes.NICEST);
		transparencyAttributes.setTransparency(alpha);
		PolygonAttributes polygonAttributes = new PolygonAttributes();
		polygonAttributes.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
		// Culling is off so the plane shows from both sides.
		polygonAttributes.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAttributes.setPolygonMode(PolygonAttributes.POLYGON_FILL);

		Appearance appearance = new Appearance();
		appearance.setCapability(12);
		appearance.setMaterial(material);
		appearance.setTransparencyAttributes(transparencyAttributes);
		appearance.setRenderingAttributes(renderingAttributes);
		appearance.setColoringAttributes(coloringAttributes);
		appearance.setPolygonAttributes(polygonAttributes);
		
        Transform3D initScaling = new Transform3D();
		Transform3D initRotation = new Transform3D();
		Transform3D revertYaDiVScaling = new Transform3D();
		Transform3D initTranslation = new Transform3D();
		
		initRotation.setRotation(axisAndAngle);
		revertYaDiVScaling.setScale(new Vector3d(
				1.0/MasterControl.get_is().get_spacing_x(), 
				1.0/MasterControl.get_is().get_spacing_y(), 
				1.0/MasterControl.get_is().get_spacing_z())
		);
		initTranslation.set(new Vector3d(cc.world_to_grid_p3d(planeCenter)));
		
		QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES);
		quadArray.setCoordinate(0, leftBottomCorner);
		quadArray.setCoordinate(1, rightBottomCorner);
		quadArray.setCoordinate(2, rightTopCorner);
		quadArray.setCoordinate(3, leftTopCorner);
		
		Shape3D shape = new Shape3D();
		shape.setGeometry(quadArray);
		shape.setAppearance(appearance);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		
		PrimitiveShapeStorage standardContainer = new PrimitiveShapeStorage(getNewBG(), 
				new Transform3D(), 
				initTranslation,
				revertYaDiVScaling, 
				initRotation,
				initScaling);
		
		standardContainer._scaling.addChild(shape);
		shapeHashmap.put(name, standardContainer);
    	if(_bg != null){				
			_bg.addChild(standardContainer._bg);
		}
	}
	/**
	 * Draws a Box primitive built with dimensions 1, sized per axis by the scale vector through
	 * _scaling. It is rotated so its z axis follows normal, scaled by the reciprocal spacing and
	 * translated to the converted centre. The geometries of the six faces are gathered into one
	 * Shape3D.
	 */
	public void renderBox(Point3d center, Vector3d normal, Vector3d scale, Color3f color, float alpha, String name){
		this.remove(name);
		HashMap<String, PrimitiveShapeStorage> shapeHashmap = primitive_shape_storage;
		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
		
		
		
		
		
		Vector3d zAxis = new Vector3d(0, 0, 1);

        // normal is rebound to a copy, so normalizing leaves the caller's vector unchanged.
        normal = new Vector3d(normal);

        normal.normalize();
        
        AxisAngle4d axisAndAngle = new AxisAngle4d();

        setRotationOnto(axisAndAngle, zAxis, normal);
	    
		RenderingAttributes renderingAttributes = new RenderingAttributes();
		renderingAttributes.setCapability(6);
		Material material = new Material();
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		material.setDiffuseColor(color);
		material.setShininess(0.5f);
		material.setSpecularColor(new Color3f(0.8f, 0.8f, 0.8f));
		ColoringAttributes coloringAttributes = new ColoringAttributes();
		coloringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		coloringAttributes.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		coloringAttributes.setColor(color);
		TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
		transparencyAttributes.setTransparencyMode(TransparencyAttributes.NICEST);
		transparencyAttributes.setTransparency(alpha);
		PolygonAttributes polygonAttributes = new PolygonAttributes();
		polygonAttributes.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
		polygonAttributes.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAttributes.setPolygonMode(PolygonAttributes.POLYGON_FILL);

		Appearance appearance = new Appearance();
		appearance.setCapability(12);
		appearance.setTransparencyAttributes(transparencyAttributes);
		appearance.setRenderingAttributes(renderingAttributes);
		appearance.setColoringAttributes(coloringAttributes);
		appearance.setPolygonAttributes(polygonAttributes);
		
        Transform3D initScaling = new Transform3D();
		Transform3D initRotation = new Transform3D();
		Transform3D revertYaDiVScaling = new Transform3D();
		Transform3D initTranslation = new Transform3D();
		
		
		initScaling.setScale(scale);
		initRotation.setRotation(axisAndAngle);
		revertYaDiVScaling.setScale(new Vector3d(
				1.0/MasterControl.get_is().get_spacing_x(), 
				1.0/MasterControl.get_is().get_spacing_y(), 
				1.0/MasterControl.get_is().get_spacing_z())
		);
		initTranslation.set(new Vector3d(cc.world_to_grid_p3d(center)));
		
		Box box = new Box(1.0f, 1.0f, 1.0f, Box.GENERATE_NORMALS | Box.GEOMETRY_NOT_SHARED, appearance);
		Geometry geometryBack =  box.getShape(Box.BACK).getGeometry();
		Geometry geometryBottom =  box.getShape(Box.BOTTOM).getGeometry();
		Geometry geometryFront =  box.getShape(Box.FRONT).getGeometry();
		Geometry geometryLeft =  box.getShape(Box.LEFT).getGeometry();
		Geometry geometryRight =  box.getShape(Box.RIGHT).getGeometry();
		Geometry geometryTop =  box.getShape(Box.TOP).getGeometry();
		
		Shape3D shape = new Shape3D();
		shape.addGeometry(geometryBack);
		shape.addGeometry(geometryBottom);
		shape.addGeometry(geometryFront);
		shape.addGeometry(geometryLeft);
		shape.addGeometry(geometryRight);
		shape.addGeometry(geometryTop);
		shape.setAppearance(appearance);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		
		PrimitiveShapeStorage standardContainer = new PrimitiveShapeStorage(getNewBG(), 
				new Transform3D(), 
				initTranslation,
				revertYaDiVScaling, 
				initRotation,
				initScaling);
		standardContainer._scaling.addChild(shape);
		shapeHashmap.put(name, standardContainer);
    	if(_bg != null){				
			_bg.addChild(standardContainer._bg);
		}
	}
	/**
	 * Replaces the translation stage with the converted point, discarding the position set at
	 * creation. For points and lines, whose own coordinates already carry their position, the
	 * shift adds to that position; unknown names and DM shapes are ignored.
	 */
	public void moveShape(String name, Point3d point){
		HashMap<String, PrimitiveShapeStorage> hm = primitive_shape_storage;
		List<String> names = new ArrayList<String>(hm.keySet());
    	Collections.sort(names);
		if(hm.containsKey(name)){
			CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
			Transform3D move = new Transform3D();
			move.setTranslation(new Vector3d(cc.world_to_grid_p3d(point)));
			hm.get(name)._translation.setTransform(move);
		}
	}
	/**
	 * Replaces the rotation stage with the given axis and angle, applied after scaling and before
	 * the reciprocal spacing scale; unknown names are ignored.
	 */
	public void rotateShape(String name, AxisAngle4d axisAndAngle){
		HashMap<String, PrimitiveShapeStorage> hm = primitive_shape_storage;
		List<String> names = new ArrayList<String>(hm.keySet());
    	Collections.sort(names);
		if(hm.containsKey(name)){
			Transform3D rotate = new Transform3D();
			rotate.setRotation(axisAndAngle);
			hm.get(name)._rotation.setTransform(rotate);
		}
	}
	/**
	 * Sets the rotation that takes referenceAxis onto p2 - p1. For a cylinder, passing (0,1,0)
	 * repeats the rotation of renderCylinder for new end points, while its height and centre stay
	 * as they were.
	 */
	public void rotateShape(String name, Point3d p1, Point3d p2, Vector3d referenceAxis){
			HashMap<String, PrimitiveShapeStorage> hm = primitive_shape_storage;
			List<String> names = new ArrayList<String>(hm.keySet());
	    	Collections.sort(names);
			if(hm.containsKey(name)){
				Transform3D rotate = new Transform3D();
				Vector3d shapeOrientation = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
		        Vector3d tempVector = new Vector3d(shapeOrientation);
		        AxisAngle4d axisAndAngle = new AxisAngle4d();
		        setRotationOnto(axisAndAngle, referenceAxis, tempVector);
				rotate.setRotation(axisAndAngle);
				hm.get(name)._rotation.setTransform(rotate);
			}
		}
	/**
	 * Replaces the innermost scale and overrides the size given at creation. For a sphere, the
	 * vector becomes its semi-axes before the spacing scale, for example (2,2,2) for radius 2.
	 */
	public void scaleShape(String name, Vector3d scale){
		HashMap<String, PrimitiveShapeStorage> hm = primitive_shape_storage;
		List<String> names = new ArrayList<String>(hm.keySet());
    	Collections.sort(names);
		if(hm.containsKey(name)){
			Transform3D scaling = new Transform3D();
			scaling.setScale(scale);
			hm.get(name)._scaling.setTransform(scaling);
		}
	}
	
	/**
	 * Attaches the shape's group to _bg again when it has no parent, so calling it on a visible
	 * shape changes nothing. The primitive map is checked first, so a name in both maps affects
	 * only its primitive entry.
	 */
	public void setVisible(String name){
		BranchGroup bgShape = new BranchGroup();
    	BranchGroup bgSurface = new BranchGroup();
    	if(primitive_shape_storage.containsKey(name)){
        	bgShape = primitive_shape_storage.get(name)._bg;
        	if(bgShape.getParent() == null && _bg != null)_bg.addChild(bgShape);
    	}else if(dm_shape_storage.containsKey(name)){
    		bgSurface = dm_shape_storage.get(name)._bg;
    		if(bgSurface.getParent() == null && _bg != null)_bg.addChild(bgSurface);
    	}
	}
	/**
	 * Applies setVisible to every key with the given prefix in either map, and an empty prefix
	 * matches every key. Neither map is modified here, so iterating the key sets directly is
	 * allowed.
	 */
	public void setVisibleStartingWith(String name){
		for(String cand: primitive_shape_storage.keySet()){
			if(cand.startsWith(name)){
				 setVisible(cand); 
			}
		}
		for(String cand: dm_shape_storage.keySet()){
			if(cand.startsWith(name)){
				 setVisible(cand); 
			}
		}
	}
	/**
	 * Detaches the group but keeps it in its map, so setVisible or setBG can attach it again;
	 * groups that are already detached are left alone.
	 */
	public void setInvisible(String name){
		BranchGroup bgShape = new BranchGroup();
    	BranchGroup bgSurface = new BranchGroup();
    	if(primitive_shape_storage.containsKey(name)){
        	bgShape = primitive_shape_storage.get(name)._bg;
        	if(bgShape.getParent() != null && _bg != null)_bg.removeChild(bgShape);
    	}else if(dm_shape_storage.containsKey(name)){
    		bgSurface = dm_shape_storage.get(name)._bg;
    		if(bgSurface.getParent() != null && _bg != null)_bg.removeChild(bgSurface);
    	}
	}
	/**
	 * Applies setInvisible to every key with the given prefix in either map; the maps themselves
	 * are not modified.
	 */
	public void setInvisibleStartingWith(String name){
		for(String cand: primitive_shape_storage.keySet()){
			if(cand.startsWith(name)){
				 setInvisible(cand); 
			}
		}
		for(String cand: dm_shape_storage.keySet()){
			if(cand.startsWith(name)){
				 setInvisible(cand); 
			}
		}
	}
	
	/**
	 * Draws a red point of size 2 at each vertex of the named DM shape. Vertex coordinates are
	 * read in grid space and converted back to world space because renderPoint converts its input
	 * to grid space again. The geometry must be an IndexedTriangleArray, or the cast throws
	 * ClassCastException.
	 */
	public void test(String name){
		CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
		
		HashMap<String, DMShapeStorage> hm = dm_shape_storage;
		List<String> names = new ArrayList<String>(hm.keySet());
    	Collections.sort(names);
		if(hm.containsKey(name)){
			Shape3D shape = hm.get(name)._shp;
			IndexedTriangleArray ita = (IndexedTriangleArray)shape.getGeometry();
			
			for(int i = 0; i < ita.getVertexCount(); i++){
				Point3d v = new Point3d();
				ita.getCoordinate(i, v);
				
				this.renderPoint(cc.grid_to_world_p3d(v), new Color3f(1, 0, 0), 2.0, "tmpp");
			}
			
			
		}
	}
	
	/**
	 * Draws a DM surface in the given colour, either filled or as triangle edges, with no
	 * transparency attributes. Unlike the alpha overload it does not call remove(name) first; put
	 * replaces the map entry.
	 */
	public void renderDMGeometry(Geometry geometry, String name, Color3f color, boolean wireframe){
		HashMap<String, DMShapeStorage> shapeHashmap = dm_shape_storage;
		RenderingAttributes renderingAttributes = new RenderingAttributes();
		renderingAttributes.setCapability(6);
		Material material = new Material();
		material.setDiffuseColor(color);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        material.setShininess(50.0f);
        material.setSpecularColor(new Color3f(1.0f, 1.0f, 1.0f));
        ColoringAttributes coloringAttributes= new ColoringAttributes();
        coloringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
        coloringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        coloringAttributes.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
        coloringAttributes.setColor(color);
        PolygonAttributes polygonAttributes = new PolygonAttributes();
        polygonAttributes.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        polygonAttributes.setCullFace(PolygonAttributes.CULL_NONE);
        if(wireframe){
        	// POLYGON_LINE draws only triangle edges; the mode write capability lets this be
        	// switched later.
        	polygonAttributes.setPolygonMode(PolygonAttributes.POLYGON_LINE);
        }else{
        	polygonAttributes.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        }
        Appearance appearance = new Appearance();
        appearance.setCapability(13);
        appearance.setCapability(12);
        appearance.setCapability(8);
        appearance.setCapability(9);
        appearance.setMaterial(material);
        appearance.setRenderingAttributes(renderingAttributes);
        appearance.setColoringAttributes(coloringAttributes);
        appearance.setPolygonAttributes(polygonAttributes);
        
    		
		Shape3D shape = new Shape3D();
    	shape.setGeometry(geometry);
    	shape.setAppearance(appearance);
    	shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
    	shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    	shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
    	shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
    	
    	BranchGroup bg = getNewBG();
    	DMShapeStorage shapeStorage = new DMShapeStorage(bg, shape);
    	shapeHashmap.put(name, shapeStorage);
    	if(_bg != null){				
			_bg.addChild(shapeStorage._bg);
		}
	}
	/**
	 * Swaps the geometry of an existing DM shape in place and keeps its appearance and group,
	 * which works while live because the shape has ALLOW_GEOMETRY_WRITE. Unknown names do nothing.
	 */
	public void setDMGeometry(String name, IndexedTriangleArray ita){
		HashMap<String, DMShapeStorage> hm = dm_shape_storage;
		List<String> names = new ArrayList<String>(hm.keySet());
    	Collections.sort(names);
		if(hm.containsKey(name)){
			Shape3D shape = hm.get(name)._shp;
			shape.setGeometry(ita);
		}
	}
	/**
	 * Gives every vertex of the named shape the same colour. One colour per entry of dms._vlist is
	 * written from index 0, so the geometry must be an IndexedTriangleArray with at least that
	 * many per-vertex colours.
	 */
	public void setDMColor(String name, DMSurface dms, Color3f color){
		HashMap<String, DMShapeStorage> hm = dm_shape_storage;
		List<String> names = new ArrayList<String>(hm.keySet());
    	Collections.sort(names);
		if(hm.containsKey(name)){
			Shape3D shape = hm.get(name)._shp;
			IndexedTriangleArray ita = (IndexedTriangleArray)shape.getGeometry();
			
			Color3f[] vertexColors = new Color3f[dms._vlist.size()];
			
			for(int i = 0; i < dms._vlist.size(); i++){
				// Each vertex gets its own copy of the colour.
				vertexColors[i] = new Color3f(color);
			}
			ita.setColors(0, vertexColors, 0, dms._vlist.size());
			
		}
	}
	/**
	 * Colours each vertex of the named shape by its curvature value, mapped through a
	 * ColorTableRedToBlue at value and saturation 1 over the range given by max and min. Each
	 * colour goes to the slot named by the vertex's IndexData index, which must lie in 0 to
	 * _vlist.size() - 1. Every vertex must carry both IndexData and VertexCurvatureBetaData user
	 * data.
	 */
	public void setGeometryVertexCurvatureColors(String name, DMSurface dms, float max, float min){
		HashMap<String, DMShapeStorage> hm = dm_shape_storage;
		List<String> names = new ArrayList<String>(hm.keySet());
    	Collections.sort(names);
    	float value = 1f;
		float saturation = 1f;
    	ColorTableRedToBlue colorTable = new ColorTableRedToBlue(value, saturation);
    	colorTable.setHueConversionRange(max, min);
		if(hm.containsKey(name)){
			Shape3D shape = hm.get(name)._shp;
			IndexedTriangleArray ita = (IndexedTriangleArray)shape.getGeometry();
			
			Color3f[] vertexColors = new Color3f[dms._vlist.size()];
			for(LinkedTriaSurface.LinkedVert lv: dms._vlist){
        		int vertexID = ((IndexData)lv.get_user_data(IndexData._DATA_ID))._i;
				float curvatureBeta = ((VertexCurvatureBetaData)lv.get_user_data(VertexCurvatureBetaData._DATA_ID)).vertexCurvatureBeta;
        		
				vertexColors[vertexID] = new Color3f(colorTable.getColor(curvatureBeta));
			}
			ita.setColors(0, vertexColors, 0, dms._vlist.size());
			
		}
	}	
	
	/**
	 * Writes the first _vlist.size() colours of the caller's array into the named shape from index
	 * 0, so the array must be at least that long.
	 */
	public void setGeometryVerticesColors(String name, DMSurface dms, Color3f[] verticesColors){
		HashMap<String, DMShapeStorage> hm = dm_shape_storage;
		List<String> names = new ArrayList<String>(hm.keySet());
    	Collections.sort(names);
    	
		if(hm.containsKey(name)){
			Shape3D shape = hm.get(name)._shp;
			IndexedTriangleArray ita = (IndexedTriangleArray)shape.getGeometry();
			
			ita.setColors(0, verticesColors, 0, dms._vlist.size());
			
		}
	}
	/**
	 * Writes one colour at index vertexID of the named shape's colour array; unknown names do
	 * nothing.
	 */
	public void setGeometryVertexColor(String name, DMSurface dms, int vertexID, Color3f vertexColor){
		HashMap<String, DMShapeStorage> hm = dm_shape_storage;
		List<String> names = new ArrayList<String>(hm.keySet());
    	Collections.sort(names);
    	
		if(hm.containsKey(name)){
			Shape3D shape = hm.get(name)._shp;
			IndexedTriangleArray ita = (IndexedTriangleArray)shape.getGeometry();
			ita.setColor(vertexID, vertexColor);
		}
	}
	
	/**
	 * Deletes the name from both maps and detaches each removed group if it is attached, while a
	 * hidden group is simply dropped. Unknown names do nothing.
	 */
	public void remove(String name){
		BranchGroup bg;
		
		List<String> primShapeNames = new ArrayList<String>(primitive_shape_storage.keySet());
    	Collections.sort(primShapeNames);
		if(primitive_shape_storage.containsKey(name)){
			bg = primitive_shape_storage.remove(name)._bg;
			
			if(_bg != null && bg.getParent() != null){				
				_bg.removeChild(bg);
			}		
			bg = null;
		}
		
		List<String> dmShapeNames = new ArrayList<String>(dm_shape_storage.keySet());
    	Collections.sort(dmShapeNames);
		if(dm_shape_storage.containsKey(name)){
			bg = dm_shape_storage.remove(name)._bg;
			
			if(_bg != null && bg.getParent() != null){				
				_bg.removeChild(bg);
			}		
			bg = null;
		}
	}	
	/**
	 * Removing while iterating a key set would throw ConcurrentModificationException, so each scan
	 * stops after one removal and the do-while rescans until a pass finds nothing. Example: keys
	 * a1, a2 and b with prefix a take three passes, the last finding no match. An empty prefix
	 * removes every name.
	 */
	public void removeAllStartingWith(String name){
		boolean found = false;
		do{
			found = false;
			for(String cand: primitive_shape_storage.keySet()){
				if(cand.startsWith(name)){
					this.remove(cand);
					found = true;
					break;
				}
			}
			for(String cand: dm_shape_storage.keySet()){
				if(cand.startsWith(name)){
					this.remove(cand);
					found = true;
					break;
				}
			}
		}while(found);
	}
	/**
	 * Detaches every stored group and then empties both maps; the temporary points stay, because
	 * their group is in neither map.
	 */
	public void removeAll(){
		for(PrimitiveShapeStorage shapeContainer: primitive_shape_storage.values()){
			if(_bg != null){				
				_bg.removeChild(shapeContainer._bg);
			}		
		}
		
		for(DMShapeStorage dmShapeContainer: dm_shape_storage.values()){
			if(_bg != null){				
				_bg.removeChild(dmShapeContainer._bg);
			}		
		}
		primitive_shape_storage.clear();
		dm_shape_storage.clear();
	}
	
	
	
	
	/**
	 * Receives messages of the registered topic; an image stack clear or loading start deletes all
	 * named shapes, and other message types are ignored.
	 */
	@Override
	public void update(YObservable sender, Message arg) {
		if(arg._type == ImageStack.M_CLEAR || arg._type == ImageStack.M_LOADING_START){
			this.removeAll();
		}		
	}
}
