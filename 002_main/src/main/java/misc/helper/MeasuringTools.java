package misc.helper;

import java.text.DecimalFormat;

import javax.vecmath.Vector3d;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import misc.grid.BitCube;

public class MeasuringTools {
	
	/**
	 * On a regular grid the voxel volume is the product of the spacings, e.g. 0.5 * 0.5 * 2 = 0.5.
	 */
	public static double get_voxel_volume(){
		ImageStack is = MasterControl.get_is();
		double result;
		if(is.is_regular()){
			result = is.get_spacing_x() * is.get_spacing_y() * is.get_spacing_z();
		}else{
			// volume of the parallelepiped spanned by the scaled orientation vectors
			Vector3d a = new Vector3d(is.get_iop0());
			Vector3d b = new Vector3d(is.get_iop1());
			Vector3d c = new Vector3d(is.get_iop2());
			
			a.scale(is.get_spacing_x());
			b.scale(is.get_spacing_y());
			c.scale(is.get_spacing_z());
			
			Vector3d tmp = new Vector3d();
			tmp.cross(a, b);
			// The absolute value is needed because the sign of the triple product depends on the
			// handedness of the orientation vectors.
			result = Math.abs(tmp.dot(c));
		}
		return result;
	}

	public static double calc_seg_volume(Segment seg){
		double voxel_volume = MeasuringTools.get_voxel_volume();
		
		BitCube bc = seg.get_bc();
		// Assumes every voxel has the same volume, so the segment volume is the count times one
		// voxel volume.
		return bc.count_voxels() * voxel_volume;
	}	
	
	public static String get_volume_string(double volume_in_mm3) {
		String volume_str;
		// Up to three decimals with no trailing zeros, e.g. 12.5 prints as "12.5".
		DecimalFormat format = new DecimalFormat("#####.###");
		
		// Zero is tested first so it stays in mm³ instead of falling into the below-10 band.
		// Values in (0, 10) and negative values are multiplied by 10^9, values above 10000 are
		// divided by 1000, and [10, 10000] is printed as is.
		if(volume_in_mm3 == 0){
			volume_str = format.format(volume_in_mm3) + " mm\u00b3";
		}else if(volume_in_mm3 < 10){
			volume_str = format.format(volume_in_mm3 * 1e9) + " \u03bcm\u00b3";
		}else if(volume_in_mm3 > 10000){
			volume_str = format.format(volume_in_mm3 / 1000) + " cm\u00b3";
		}else{
			volume_str = format.format(volume_in_mm3) + " mm\u00b3";
		}
		return volume_str;
	}

	public static String get_length_string(double length_in_mm) {
		String length_str;
		// Up to five decimals; the bands match get_volume_string.
		DecimalFormat format = new DecimalFormat("#####.#####");

		if (length_in_mm == 0) {
			length_str = format.format(length_in_mm) + " mm";
		} else if (length_in_mm < 10) {
			length_str = format.format(length_in_mm * 1000) + " \u03bcm";
		} else if (length_in_mm > 10000) {
			length_str = format.format(length_in_mm / 10) + " cm";
		} else {
			length_str = format.format(length_in_mm) + " mm";
		}
		return length_str;
	}
}
