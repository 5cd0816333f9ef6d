/*
 * Shows the joint histogram held by the shared VoxelCubeJointHistogram, rendered into a fixed
 * buffer image that is scaled to a square at the top left, with a similarity line drawn below it.
 * The buffer is re-rendered on a resize and on the histogram's update message. A mouse release
 * recomputes three entropies over the whole atlas volume, derives a similarity ratio from them and
 * passes both back to the histogram before re-rendering.
 */
package gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.vecmath.Point3i;

import main.YaDiV;
import main.seggen.atlas.Atlas;
import main.seggen.atlas.VoxelCubeJointHistogram;
import main.seggen.atlas.similarity.EntropieComputer;
import main.seggen.atlas.similarity.HistogramPartComputer;

import misc.StopWatch;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

public final
class JointHistogramPanel
    extends JPanel
    implements ComponentListener, MouseListener, YObserver { 
    /**
     * Allocated once at 512x512; render_image draws into it and paintComponent scales it to the
     * panel, so a resize changes the drawn size but not the buffer's resolution.
     */
    private BufferedImage _img;

    private final VoxelCubeJointHistogram _hist;

    /**
     * Used as the x offset of the similarity text.
     */
    public static final int DeltaX = 2;
    public static final int DeltaY = 2;

    public
    JointHistogramPanel() {
        setMinimumSize(new Dimension(200, 200));
        setPreferredSize(new Dimension(200, 200));

        _hist = VoxelCubeJointHistogram.get_instance();
        _hist.addObserver(this, "JointHistogramPanel()");

        addComponentListener(this);
        addMouseListener(this);

        _img = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
    }

    public
    void update_image() {
        _hist.render_image(_img, getBackground());
        repaint();
    }

    @Override
    protected
    void paintComponent(Graphics g) {
        super.paintComponent(g);

        // square image, leaving room for the similarity label below
        int min = Math.min(getWidth(), getHeight());
        // Shrinks the square when less than 25 pixels would remain below it; e.g. a 300x300 panel
        // gives a 275 square with the text baseline at 295, while 200x400 keeps 200.
        if (min > (getHeight() - 25))
            min -= 25;
        g.drawImage(_img, 0, 0, min, min, null);
        g.drawString("Similarity: " + _hist.get_similarity(), DeltaX, min + 20);
    }

    // Implementation of ComponentListener

    public void componentHidden(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
    public void componentResized(ComponentEvent e) {
        update_image();
    }
    public void componentShown(ComponentEvent e) {}

    // Implementation of YObserver

    public
    void update(YObservable o, Message m) {
        // Only this message type re-renders; every other message is ignored.
        if (m._type == VoxelCubeJointHistogram.M_VCJH_UPDATE) {
            _hist.render_image(_img, getBackground());
            repaint();
        }
    }

    // Implementation of MouseListener

    public void mouseClicked(MouseEvent arg0) {}
    public void mouseEntered(MouseEvent arg0) {}
    public void mouseExited(MouseEvent arg0) {}
    public void mousePressed(MouseEvent arg0) {}

    /**
     * Fires on a release anywhere in the panel; with no atlas voxel cube loaded nothing is
     * computed.
     */
    public void mouseReleased(MouseEvent arg0) {
        Atlas atlas = Atlas.get_instance();
        if (atlas.get_voxel_cube() == null)
            return;

        StopWatch sw = new StopWatch();

        // creating calculator for atlas overlap
        EntropieComputer joint_entropy = new EntropieComputer();
        // creating calculator for atlas entropy
        EntropieComputer atlas_entropy = new EntropieComputer();
        // creating calculator for image entropy
        EntropieComputer image_entropy = new EntropieComputer();
        // Last voxel index on each axis, so the range from the origin to here spans the whole
        // atlas cube.
        Point3i finish = new Point3i(atlas.get_voxel_cube().get_dim_x() - 1,
                                     atlas.get_voxel_cube().get_dim_y() - 1,
                                     atlas.get_voxel_cube().get_dim_z() - 1);
        HistogramPartComputer h =
            new HistogramPartComputer(atlas, joint_entropy, image_entropy,
                                      atlas_entropy, atlas.get_trans(),
                                      new Point3i(0, 0, 0), finish);
        // A failure is only reported at debug level and printed; the similarity below is still
        // computed from whatever the accumulators hold.
        try {
            h.call();
        }
        catch (Exception en) {
            YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "JointHistogramPanel:actionPerformed: " +
                   "SOMETHING WENT WRONG!!!");
            en.printStackTrace();
        }

        // calculating similarity
        float sim =
            (atlas_entropy.compute() + image_entropy.compute())/
            (joint_entropy.compute());
        // Similarity is (atlas entropy + image entropy) / joint entropy, e.g. (3.0 + 2.0) / 4.0 =
        // 1.25; its text goes to the histogram together with the joint data.
        _hist.build_histogram(joint_entropy, "" + sim);

        update_image();

        // The timing covers the whole handler, including the re-render.
        sw.stop();
        YaDiV.report(YaDiV.ReportType.REPORT_TIME, "FINISHED after " + sw.toString());
    }
}
