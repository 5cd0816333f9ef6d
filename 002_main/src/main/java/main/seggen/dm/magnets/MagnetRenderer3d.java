/*
 * Keeps a 3D scene node per magnet, built and torn down in response to magnet manager messages
 * rather than in create_scene. Each added magnet becomes an opaque inner sphere of its minimum
 * radius inside a partly transparent outer sphere of its maximum radius. Both sit under a
 * translate-then-scale transform in a detachable branch attached to the renderer's root group. The
 * per-magnet map ties each magnet to that branch for removal and to its two appearances, whose
 * material colours are rewritten in place when the magnet reports a status change.
 */
package main.seggen.dm.magnets;

import com.sun.j3d.utils.geometry.Sphere;

import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

import main.MasterControl;
import main.view3d.Viewport3d;

import misc.messages.Message;
import misc.messages.YObservable;

import renderer.Renderer3d;

import settings.SettingsOwner;

public class MagnetRenderer3d extends Renderer3d implements SettingsOwner {

    /**
     * Entries exist only between a magnet's added and removed messages; removal and status
     * handling look magnets up here, so they rely on the added message having come first.
     */
    private HashMap<Magnet, MagnetNode> _magnet_nodes = new HashMap<Magnet, MagnetNode>();

    /**
     * Holds the scene pieces that update needs later: the branch to detach and the appearances to
     * recolour.
     */
    private class MagnetNode {
        public MagnetNode(BranchGroup bg, TransformGroup tg,
                          Appearance inner_app, Appearance outer_app) {
            _bg = bg;
            _tg = tg;
            _inner_app = inner_app;
            _outer_app = outer_app;
        }
        public BranchGroup _bg; // magnet branchgroup
        public TransformGroup _tg;
        public Appearance _inner_app;
        public Appearance _outer_app;
    }

    /**
     * Instantiates a new magnet renderer3d.
     *
     * @param v3d
     *            the v3d
     * @param scene_id
     *            the scene_id
     */
    public MagnetRenderer3d(Viewport3d v3d, int scene_id) {
        super(v3d, scene_id);
        MagnetManager.get_instance().addObserver(this, "MagnetRenderer wants all changes");
    }

    @Override
    public String get_name() {
        return "MyRenderer3d";
    }

    @Override
    public void settings_changed(Object obj, String opt_name, Object opt) {
    }

    /**
     * Exposes the root group to which each magnet's branch is attached.
     */
    public BranchGroup getBranchGroup() {
        return _bg;
    }

    /*
     * (non-Javadoc)
     *
     * @see renderer.Renderer3d#create_scene()
     */
    @Override
    public void create_scene() {
    }

    /**
     * Builds an appearance whose diffuse colour can change while the node is live: component write
     * on the material permits setDiffuseColor, and material read on the appearance permits
     * getMaterial from update. A transparency of 0 renders opaque and larger values are more
     * see-through.
     */
    private Appearance get_magnet_app(Color3f color, float alpha) {
        RenderingAttributes renderingAttributes = new RenderingAttributes();

        Material m = new Material();
        m.setCapability(Material.ALLOW_COMPONENT_WRITE);
        m.setDiffuseColor(color);

        ColoringAttributes col_att = new ColoringAttributes();
        col_att.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        col_att.setShadeModel(ColoringAttributes.SHADE_GOURAUD);

        TransparencyAttributes t_att = new TransparencyAttributes();
        t_att.setTransparencyMode(TransparencyAttributes.NICEST);
        t_att.setTransparency(alpha);

        Appearance app = new Appearance();
        app.setCapability(Appearance.ALLOW_MATERIAL_READ);
        app.setMaterial(m);
        app.setTransparencyAttributes(t_att);
        app.setRenderingAttributes(renderingAttributes);
        app.setColoringAttributes(col_att);
        return app;
    }

    private void create_magnet_shape(Magnet m) {

        Appearance outerApp;
        Appearance innerApp;

        // Outer shells get transparency 0.35 so the opaque inner sphere stays visible through
        // them; the four branches differ only in which colour pair they pick.
        if (m.is_anti()) {                      // special coloring for anti-magnets
            if (m.is_on()) {
                outerApp  = get_magnet_app(new Color3f(MagnetColors.ANTI_MAGNET_OUTER_COL_ON ), 0.35f);
                innerApp = get_magnet_app(new Color3f(MagnetColors.ANTI_MAGNET_INNER_COL_ON), 0.00f );
            }
            else {
                outerApp  = get_magnet_app(new Color3f(MagnetColors.ANTI_MAGNET_OUTER_COL_OFF ), 0.35f);
                innerApp = get_magnet_app(new Color3f(MagnetColors.ANTI_MAGNET_INNER_COL_OFF), 0.00f );
            }
        }
        else {
            if (m.is_on()) {
                outerApp = get_magnet_app(new Color3f(MagnetColors.MAGNET_OUTER_COL_ON), 0.35f);
                innerApp = get_magnet_app(new Color3f(MagnetColors.MAGNET_INNER_COL_ON), 0.00f);
            }
            else {
                outerApp = get_magnet_app(new Color3f(MagnetColors.MAGNET_OUTER_COL_OFF), 0.35f);
                innerApp = get_magnet_app(new Color3f(MagnetColors.MAGNET_INNER_COL_OFF), 0.00f);
            }
        }

        // create the inner and outer spheres
        Sphere inner_sph = new Sphere(m.get_min_radius(), innerApp);
        Sphere outer_sph = new Sphere(m.get_max_radius(), outerApp);

        TransformGroup magnet_tg = new TransformGroup();

        // this will contain only a translation to the world position
        Transform3D t3d_trans = new Transform3D();
        t3d_trans.setTranslation(new Vector3d(m.get_world_pos()));

        // create a scale matrix
        Transform3D t3d = new Transform3D();
        // Scaling by the inverse spacing turns world units into grid units per axis, so with
        // unequal spacings the spheres become ellipsoids.
        t3d.setScale(new Vector3d(1.0 / MasterControl.get_is().get_spacing_x(),
                1.0 / MasterControl.get_is().get_spacing_y(),
                1.0 / MasterControl.get_is().get_spacing_z()
        ));

        // first translate, then scale
        t3d.mul(t3d_trans);
        // The product is scale times translation, so a point is shifted to the world position and
        // then scaled; e.g. world position (10,4,6) with spacing 2 on every axis puts the centre
        // at (5,2,3), and a radius of 4 shrinks to 2.
        magnet_tg.setTransform(t3d);

        // we add both shapes to the transformgroup
        magnet_tg.addChild(inner_sph);
        magnet_tg.addChild(outer_sph);

        BranchGroup magnet_bg = new BranchGroup();
        // Detaching the branch on removal in update needs this capability once the branch is live.
        magnet_bg.setCapability(BranchGroup.ALLOW_DETACH);
        magnet_bg.addChild(magnet_tg);

        _bg.addChild(magnet_bg);

        // The appearances are stored so a status change can recolour the existing spheres instead
        // of rebuilding them.
        _magnet_nodes.put(m, new MagnetNode(magnet_bg, magnet_tg, inner_sph.getAppearance(), outer_sph.getAppearance()));
    }

    @Override
    public final void update(YObservable yo, Message m) {
        // Unlike the 2D renderer, messages from other sources are ignored and no redraw message is
        // sent; edits go straight into the scene graph.
        if (yo.getClass() == MagnetManager.class) {
            if (m._type == MagnetManager.M_MAGNET_ADDED) {
                Magnet magnet = (Magnet)m._obj;
                create_magnet_shape(magnet);
                // Subscribing only after the node is stored means status messages from this magnet
                // find its entry.
                magnet.addObserver(this, "magnet render3d");
            } else if (m._type == MagnetManager.M_MAGNET_REMOVED) {
                Magnet magnet = (Magnet)m._obj;
                // The branch is detached first, then the entry dropped and the subscription ended,
                // so no later status message looks up a missing node.
                BranchGroup bg = _magnet_nodes.get(magnet)._bg;
                bg.detach();

                _magnet_nodes.remove(magnet);
                magnet.deleteObserver(this);
            }
        } else if (yo.getClass() == Magnet.class) {
            // Only status changes are handled; the colour pair follows the same anti and on choice
            // as create_magnet_shape, while transparencies stay as built.
            if (m._type == Magnet.M_MAGNET_STATUS_CHANGED) {
                Magnet magnet = (Magnet)m._obj;
                MagnetNode mn = _magnet_nodes.get(magnet);
                boolean anti = magnet.is_anti();
                if (magnet.is_on()) {
                    mn._inner_app.getMaterial().setDiffuseColor(new Color3f(anti ? MagnetColors.ANTI_MAGNET_INNER_COL_ON : MagnetColors.MAGNET_INNER_COL_ON));
                    mn._outer_app.getMaterial().setDiffuseColor(new Color3f(anti ? MagnetColors.ANTI_MAGNET_OUTER_COL_ON : MagnetColors.MAGNET_OUTER_COL_ON));

                } else {
                    mn._inner_app.getMaterial().setDiffuseColor(new Color3f(anti ? MagnetColors.ANTI_MAGNET_INNER_COL_OFF : MagnetColors.MAGNET_INNER_COL_OFF));
                    mn._outer_app.getMaterial().setDiffuseColor(new Color3f(anti ? MagnetColors.ANTI_MAGNET_OUTER_COL_OFF : MagnetColors.MAGNET_OUTER_COL_OFF));
                }
            }
        }
    }
} /* class MagnetRenderer3d */
