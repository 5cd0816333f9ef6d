package misc.dicom;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import loader.ImagesLoader;

import main.YaDiV;

/**
 * this class hosts several static methods that perform some operations on DiFile objects
 * or the data they contain
 */
public class DiFileTools
{
    /**
     * Shared by all calls; when it is non-null it is used in place of the ImageIO reader lookup.
     */
    private static ImageReader _last_reader = null;

    /**
     * converts DICOM pixel data (which consists of 1 or 2 bytes per pixel) 
     * into integer data. It uses a precreated int array and can optionally apply
     * the slope/intercept and window/level parameter to the pixel data
     * @param df the DiFile object
     * @param pixel_data a preallocated int array
     * @param apply_si whether to apply slope/intercept
     * @param apply_window whether to apply window/level
     * @return true on success, false on failure
     */
    public static boolean convert_pixel_data(DiFile df, int[] pixel_data
                                           , boolean apply_si, boolean apply_window)
    {
        HashMap<Integer, DiDataElement> data_elements = df.get_data_elements();
        DiDataElement de = data_elements.get(0x7FE00010); // VR_PixelData

        byte[] byte_data = de.get_values();
        de = data_elements.get(0x00020010); // VR_TransferSyntaxUID
        String ts_uid = de.get_value_as_string();

        // apply signing
        boolean signed = false;
        de = data_elements.get(0x00280103); // VR_PixelRepresentation
        if(de != null && de.get_value_as_int() == 1) signed = true;
        // Half of the stored value range, e.g. 2048 for 12 bits stored; it lifts signed values
        // into the non-negative range and moves the window along with them.
        int max_voxel_value_half = (1 << df.get_bits_stored()) / 2;
        
        // Only the character at index 18, right after the first 18 characters of the UID, is
        // checked. A '1' or '2' there, or a UID shorter than 19 characters, is decoded by hand
        // below; anything else goes through ImageIO.
        if(ts_uid.length() >= 19 && ts_uid.charAt(18) != '1' && ts_uid.charAt(18) != '2')
        {
            // image format is not Little/Big-Endian uncompressed
            // -> use ImageIO class
            ByteArrayInputStream in = new ByteArrayInputStream(byte_data);

            int w = df.get_image_width();
            int h = df.get_image_height();

            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            String format_name = null;
            ImageInputStream iis = null;
            ImageReader reader = null;
            try
            {
                iis = ImageIO.createImageInputStream(in);

                // try to recycle the last used ImageReader
                if(_last_reader != null)
                {
                    reader = _last_reader;
                    System.out.println("recycling");
                }
                else
                {
                    Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
                    if(!readers.hasNext()) 
                    {
                        System.err.println("no appropriate reader found");
                        return false;
                    }
                    reader = readers.next();
                }

                format_name = reader.getFormatName();
                reader.setInput(iis, true);
                // Only the first image of the stream is read; the true flag lets the reader seek
                // forward only.
                img = reader.read(0);
                
                int img_type = img.getType();
                int img_depth = img.getColorModel().getPixelSize();

                // debug
                YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "type=" 
                            + ImagesLoader.IMG_TYPES.get(img_type) + "   depth=" + img_depth
                            + "   signed=" + signed);

                // Signed images are lifted by half the range, e.g. by 2048 for 12 bits
                // stored.
                int signed_correction = signed ? max_voxel_value_half : 0;

                if(img_type == BufferedImage.TYPE_USHORT_GRAY 
                        || img_type == BufferedImage.TYPE_CUSTOM)
                {
                    // grayscale image with more than 8bpp
                    DataBuffer buffer = img.getRaster().getDataBuffer();
                    // Assumes the decoded raster holds at least pixel_data.length elements in
                    // row-major order.
                    for(int i = 0; i < pixel_data.length; i++)
                    {
                        // For signed images the cast to short turns 16-bit values above 32767
                        // negative before the correction is added.
                        int orig_value = signed ? (short)buffer.getElem(i) : buffer.getElem(i);
                        pixel_data[i] = orig_value + signed_correction;
                    }
                }
                else if(img_type == BufferedImage.TYPE_BYTE_GRAY)
                {
                    // grayscale image with less or equal than 8bpp
                    DataBuffer buffer = img.getRaster().getDataBuffer();
                    for(int i = 0; i < pixel_data.length; i++)
                    {
                        // For signed images the cast to byte sign-extends, so values 128 to 255
                        // become negative before the correction is added.
                        int orig_value = signed ? (byte)buffer.getElem(i) : buffer.getElem(i);
                        pixel_data[i] = orig_value + signed_correction;
                    }
                }
                else
                {
                    // image is RGB-encoded
                    int pixel_counter = 0;
                    for(int y = 0; y < h; y++)
                    {
                        for(int x = 0; x < w; x++)
                        {
                            // the pixel is encoded by one byte and the remaining three 
                            // bytes are ignored
                            pixel_data[pixel_counter++] = (img.getRGB(x, y) & 0x000000ff);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // Any exception while decoding ends in false; format_name is still null if it was
                // thrown before a reader was chosen.
                System.err.println("ImageIO ImageReader for " + format_name + " failed");
                ex.printStackTrace();
                return false;
            }
            finally
            {
                if(reader != null && reader != _last_reader) reader.dispose();
                try { if(iis != null) iis.close(); } catch(Exception ex) { }
            }
        }
        else
        {
            // image format is uncompressed -> convert data to int values
            int bytespp = df.get_bits_allocated() / 8;
            boolean little_endian = true;
            
            de = data_elements.get(0x00280102); // VR_HighBit
            int high_bit = de.get_value_as_int();
            // The shift is 0 when the high bit is the top stored bit, e.g. 12 bits stored with
            // high bit 11, which gives stored_mask 0xFFF and high_mask 0x800.
            int shift = high_bit == df.get_bits_stored() - 1
                      ? 0 : high_bit - (df.get_bits_stored() - 1);
            int stored_mask = (1 << df.get_bits_stored()) - 1;
            int high_mask = 1 << (df.get_bits_stored() - 1);

            // Big-endian assembly is used only when the pixel data has VR OW and the file is
            // big-endian; every other case reads little-endian.
            if(data_elements.get(0x7FE00010).get_vr() == VRTypes.OW 
              && df.get_endianess() == DiFile.ENDIAN_BIG)
            {
                little_endian = false;
            }

            // get pixel padding value if any, set it to int.max if none
            de = data_elements.get(0x00280120); // VR_PixelPaddingValue
            // With fewer than 31 stored bits a masked intensity never reaches Integer.MAX_VALUE,
            // so no value is zeroed when there is no padding element.
            int pixel_padding_value = de != null ? de.get_value_as_int()
                                                 : Integer.MAX_VALUE;

            // The product is computed as a long so a huge image size cannot overflow past this
            // check; a missing pixel data buffer also fails here.
            if(byte_data == null || (long)pixel_data.length * bytespp > byte_data.length)
            {
                System.err.println("pixel data is shorter than the declared image size");
                return false;
            }
            
            int byte_pos = 0;
            int pixel_pos = 0;
            for(int i = 0; i < pixel_data.length; i++)
            {
                int intensity = 0;
                if(little_endian)
                {
                    for(int b = 0; b < bytespp; b++)
                    {
                        // Little-endian assembly: for 2 bytes per pixel, 0x34 then 0x12 give
                        // 0x1234.
                        intensity |= (byte_data[byte_pos + b] & 0xff) << (8 * b);
                    }
                }
                else
                {
                    for(int b = 0; b < bytespp; b++)
                    {
                        // Big-endian assembly: for 2 bytes per pixel, 0x12 then 0x34 give 0x1234.
                        intensity |= (byte_data[byte_pos + b] & 0xff) 
                                   << (8 * (bytespp - b - 1));
                    }
                }
                
                intensity >>= shift;
                intensity &= stored_mask;
                
                // Padding is compared after shifting and masking, so it must match the stored-bit
                // form of the value.
                if(intensity == pixel_padding_value) intensity = 0;
                pixel_data[pixel_pos++] = intensity;
                byte_pos += bytespp;
            }
            
            if(signed)
            {
                for(int i = 0; i < pixel_data.length; i++)
                {
                    // A set high bit marks a two's complement negative; clearing it and
                    // subtracting half moves it below zero, e.g. 0x800 becomes -2048 for
                    // 12 bits stored.
                    if((pixel_data[i] & high_mask) != 0)
                    {
                        // unset the highest bit and make it negative
                        pixel_data[i] = (pixel_data[i] & ~high_mask) - max_voxel_value_half;
                        // values that match the padding value become 0
                        if(pixel_data[i] == pixel_padding_value)
                        {
                            pixel_data[i] = 0;
                            continue;
                        }
                    }

                    // make padding values 0
                    if(pixel_data[i] == pixel_padding_value) pixel_data[i] = 0;
                    // unsigned voxel values
                    else pixel_data[i] += max_voxel_value_half;
                }
            }
        }

        if(apply_si)
        {
            int slope = df.get_slope();
            int intercept = df.get_intercept();

            for(int i = 0; i < pixel_data.length; i++)
            {
                // Rescaling runs before windowing, so window center and width are read in rescaled
                // units.
                pixel_data[i] = pixel_data[i] * slope + intercept;
            }
        }
        
        if(apply_window)
        {
            int win_width = df.get_window_width();
            // Center 40 and width 400 give min -160, max 240 and fac 0.6375, so the value 40 maps
            // to (40 + 160) * 0.6375 = 127.
            int min = df.get_window_center() - win_width / 2;
            int max = df.get_window_center() + win_width / 2;
            double fac = 255.0 / (double)win_width;

            if(signed)
            {
                // The window moves by the same half range that was added to signed values, keeping
                // it aligned with the lifted data.
                min += max_voxel_value_half;
                max += max_voxel_value_half;
            }

            // Results always lie in 0 to 255. A width of 0 makes fac infinite, but then min equals
            // max, so every value takes one of the first two branches and fac is never used.
            for(int i = 0; i < pixel_data.length; i++)
            {
                if(pixel_data[i] < min)
                {
                    pixel_data[i] = 0; 
                }
                else if(pixel_data[i] >= max)
                {
                    pixel_data[i] = 255;
                }
                else // min <= pixel_data[i] < max
                {
                    pixel_data[i] = (int)((pixel_data[i] - min) * fac);
                }
            }
            
            return true;
        }

        return true;
    }

    /**
     * convert the pixel data into an int array
     * @param df the DiFile object
     * @param apply_is whether to apply the intercept slope values
     * @param apply_window whether to apply the window/level values
     * @return the int array, null on failure
     */
    public static int[] convert_pixel_data(DiFile df, boolean apply_is, boolean apply_window)
    {
        int h = df.get_image_height();
        int w = df.get_image_width();

        // Rejects negative sizes and products that overflow an int; a zero width or height passes
        // and yields an empty array.
        if(w < 0 || h < 0 || (long)w * h > Integer.MAX_VALUE) return null;

        int[] pixel_data = new int[w * h];
        boolean success = convert_pixel_data(df, pixel_data, apply_is, apply_window);
        if(!success) pixel_data = null;

        return pixel_data;
    }

    /**
     * renders a grayscale picture from the pixel data of the DiFile object
     * @param df the DiFile object
     * @return a 32bpp ARGB image, null on failure
     */
    public static BufferedImage render_image(DiFile df)
    {
        boolean supported = false;
        BufferedImage result = null;

        if(df != null)
        {
            int w = df.get_image_width();
            int h = df.get_image_height();

            if(w > 0 && h > 0)
            {
                // create the image raster
                result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                // The image's own backing array goes to the converter, so decoded values land
                // directly in the raster.
                int[] pixel_data = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();

                // convert pixel data into image
                supported = convert_pixel_data(df, pixel_data, true, true);

                if(supported)
                {
                    // set the color of each pixel
                    for(int i = 0; i < pixel_data.length; i++)
                    {
                        // note that pixel_data[i] is always between 0 and 255
                        int grey = pixel_data[i] & 0x000000ff;
                        // The grey value is copied into blue, green and red with full alpha, e.g.
                        // 127 gives 0xff7f7f7f.
                        pixel_data[i] = 0xff000000 | grey << 0 | grey << 8 | grey << 16;
                    }
                }
                else
                {
                    result = null;
                }
            }
        }
        
        return result;
    }
    
    /**
     * this method creates an empty DiFile object: this produces a bare-bones DiFile
     * object that YaDiV can save on hard-disk
     * @return the new DiFile object
     */
    public static DiFile create_empty_dicom()
    {
        // Explicit little-endian with only two UI elements, holding the values "100" and "101".
        DiFile df = new DiFile(DiFile.ENDIAN_LITTLE, DiFile.VR_EXPLICIT);
        HashMap<Integer, DiDataElement> data_elements = df.get_data_elements();
        DiDataElement de = new DiDataElement(0x0020, 0x000D, VRTypes.UI
                                           , new String("100").getBytes());
        data_elements.put(de.get_tag(), de);
        de = new DiDataElement(0x0020, 0x000E, VRTypes.UI
                             , new String("101").getBytes());
        data_elements.put(de.get_tag(), de);
        
        return df;
    }
}
