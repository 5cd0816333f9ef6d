package main.seggen.atlas;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Iterator;

import main.MasterControl;
import main.YaDiV;
import main.seggen.atlas.similarity.EntropieComputer;

import misc.messages.Message;
import misc.messages.YObservable;

/**
 * Single holder of the joint histogram of atlas and image voxel values, drawn as a black-to-white
 * density image.
 */
public final class VoxelCubeJointHistogram extends YObservable
{
  public static int M_VCJH_UPDATE = Message.register_message("VoxelCubeJointHistogram Update");
  
  private static VoxelCubeJointHistogram _instance = new VoxelCubeJointHistogram();
  
  public static final int AXE_SIZE = 5;
  public static final int AXE_DIFF = 2;

  private int _max_value = 0;

  private EntropieComputer _joint_entropy = new EntropieComputer();

  private VoxelCubeJointHistogram()
  {
    
  }
  
  private String _similarity = "";

  /**
   * Only replaces the data source and the similarity text and notifies observers. Maxima and
   * pixels are computed later, in render_image.
   */
  public void build_histogram(EntropieComputer joint_entropy, String similarity)
  {
    _joint_entropy = joint_entropy;
    _similarity = similarity;
    setChanged();
    notifyObservers(new Message(M_VCJH_UPDATE));
  }
  
  public String get_similarity()
  {
    return _similarity;
  }

  public Hashtable<Integer, Integer> getData()
  {
    return _joint_entropy.get_data();
  }

  /**
   * Set by render_image, so it stays 0 until the first render.
   */
  public int getMaxValue()
  {
    return _max_value;
  }

  public final void render_image(BufferedImage img, Color backgroundColor)
  {
    int[] p;
    int tmp, hash;
    
    Graphics2D g2d = (Graphics2D) img.getGraphics();
    int width = img.getWidth();
    int height = img.getHeight();

    // check maxima
    // first max
    _max_value = 0;
    for (Iterator<Integer> it = _joint_entropy.get_data().keySet().iterator(); it.hasNext();)
    {
      hash = it.next();
      tmp = _joint_entropy.get_data().get(hash);
      if (tmp > _max_value)
        _max_value = tmp;
    }

    // second max
    int secondMax = 0;
    // The largest count strictly below the maximum. Scaling by it keeps one dominant cell from
    // darkening all the others.
    for (Iterator<Integer> it = _joint_entropy.get_data().keySet().iterator(); it.hasNext();)
    {
      hash = it.next();
      tmp = _joint_entropy.get_data().get(hash);
      if (tmp > secondMax && tmp != _max_value)
        secondMax = tmp;
    }

    // clear background
    g2d.setBackground(backgroundColor);
    g2d.clearRect(0, 0, width, height);
    
    // make 2d rect for backgrounds
    g2d.setColor(Color.BLACK);
    // The plot area starts after the AXE_SIZE axis strip plus the AXE_DIFF gap, 7 pixels in all.
    g2d.fill(new Rectangle2D.Double(AXE_SIZE + AXE_DIFF,
                                    AXE_SIZE + AXE_DIFF,
                                    width - (AXE_SIZE + AXE_DIFF),
                                    height - (AXE_SIZE + AXE_DIFF)));

    // get valueperpixel factors
    int voxelValueRange_image = MasterControl.get_is().get_voxel_value_range();
    int voxelValueRange_atlas = Atlas.get_instance().get_voxel_value_range();

    // each cell has a color from black to white, depending on the
    // number of similar pixel in atlas and slice
    // black means 0, white is the max
    // scale white by ln, so noise reduces and middleclass will be
    // more visible
    float scale = secondMax > 1 ? (float) (1.0 / Math.log(secondMax)) : 0f;

    // The algorithm: For each entity in the data structure, find the
    // correct block to paint, the extreme cases are corners or edges
    // 0,0 - (width,0) - (0,height) - (width,height)
    p = new int[2];
    for (Iterator<Integer> it = _joint_entropy.get_data().keySet().iterator(); it.hasNext();)
    {
      hash = it.next();

      // p[0] is scaled by the atlas range and p[1] by the image range. Atlas value 128 of 255 at
      // width 207 gives 128/255*200+7, which is 107.
      EntropieComputer.invert_hash(hash, p);

      // calculate painting coordinates
      // 2 for a little space
      p[0] = (int) ((double) p[0] / (double) voxelValueRange_atlas *
                      (double) (width - (AXE_SIZE + AXE_DIFF)) +
                    (double) AXE_SIZE + (double) AXE_DIFF);
      p[1] = (int) ((double) p[1] / (double) voxelValueRange_image *
                      (double) (height - (AXE_SIZE + AXE_DIFF)) + 
                    (double) AXE_SIZE + (double) AXE_DIFF);

      // get HSB channels for black
      float[] hsb = Color.RGBtoHSB(0, 0, 0, null);
      // overwrite brightness channel: ln(count) / ln(second max), the maximum cell clipped to white
      float brightness = _joint_entropy.get_data().get(hash) == _max_value ? 1f :
                         Math.min(1f, scale * (float) Math.log(_joint_entropy.get_data().get(hash)));

      Color c = new Color(Color.HSBtoRGB(hsb[0], hsb[1], brightness));

      // A value equal to its range maps to coordinate width, outside the image. Such points are
      // reported at debug level and skipped, so drawing continues.
      try
      {
        img.setRGB(p[0], p[1], c.getRGB());
      }
      catch (Exception ex)
      {
        YaDiV.report(YaDiV.ReportType.REPORT_DEBUG,
                     "p[0]: " + p[0] + " p[1]" + p[1] + " width " + width +
                     " height " + height + " ->" + ex);
      }
    }

    // make a gradient for each axe direction
    GradientPaint gradient = new GradientPaint(0, AXE_SIZE + AXE_DIFF,
                                               Color.BLACK, 0, height, Color.WHITE);
    // The axis strips run from black to white, matching the brightness direction of the cells.
    g2d.setPaint(gradient);
    g2d.fill(new Rectangle2D.Double(0, AXE_SIZE + AXE_DIFF,
                                    AXE_SIZE, height - (AXE_SIZE + AXE_DIFF)));

    gradient = new GradientPaint(AXE_SIZE, 0, Color.BLACK,
                                 width, 0, Color.WHITE);
    g2d.setPaint(gradient);
    g2d.fill(new Rectangle2D.Double(AXE_SIZE + AXE_DIFF, 0,
                                    width - (AXE_SIZE + AXE_DIFF), AXE_SIZE));
    g2d.dispose();
  }
  
  public static VoxelCubeJointHistogram get_instance()
  {
    return _instance;
  }
}
