/*
 * Writes triangle meshes held in Java 3D shapes to a file in one of four formats, chosen by a
 * format string. export_indexed_tria_data runs the matching writer on a new RSThread, which also
 * acts as the progress monitor the writers advance. Each writer reads every shape as an
 * IndexedTriangleArray and merges shapes with several geometries through combine_itas. It applies
 * an optional vertex transform and turns normals with the matrix built by normal_transform. The
 * YDM writer uses only the first shape. Each public writer reports an IOException through
 * YaDiV.report instead of throwing it.
 */
package misc;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import main.Segment;
import main.YaDiV;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceWriter;

import misc.linkedsurface.loader.ITALoader;

import threads.RSThread;

public final class GeometryExport {

	/**
	 * Format keys: export_indexed_tria_data compares its format argument against these with
	 * equals, and TYPES lists all four.
	 */
	public static String TYPE_STL_BINARY = "STL Binary";
	public static String TYPE_STL_ASCII = "STL ASCII";
    public static String TYPE_JANUS = "Janus";
    public static String TYPE_YDM_SURFACE = "YDM Surface";
    public static String[] TYPES = {TYPE_STL_BINARY, TYPE_STL_ASCII, TYPE_JANUS, TYPE_YDM_SURFACE};

    /**
     * Returns as soon as the worker thread is started, so the file may not exist yet when this
     * returns. segs, mcs and the name array are matched by index, so entry i of each must describe
     * the same surface.
     */
    public static void export_indexed_tria_data(
    		final Segment[] segs,
    		final String file_name,
    		final String format,
    		final Shape3D[] mcs,
    		final Transform3D trans,
    		final boolean export_normals) {

    	RSThread t = new RSThread(true, false) {

    		@Override
    		public void my_run() {
    			// The names are copied here because only the ASCII STL writer uses them, one as
    			// the solid name for each shape.
    			String[] names = new String[segs.length];
    		    for(int i=0; i < names.length; i++) {
    		    	names[i] = new String(segs[i].get_name());
    		    }

    			if(format.equals(TYPE_JANUS)) {
    				write_indexed_tria_to_janus_file(segs, file_name, mcs, trans, export_normals, this);
    			}
    			else if(format.equals(TYPE_STL_ASCII)) {
    				write_indexed_tria_to_asc_stl_file(file_name, names, mcs, trans, export_normals, this);
    			}
    			else if(format.equals(TYPE_STL_BINARY)) {
    				write_indexed_tria_to_bin_stl_file(file_name, mcs, trans, export_normals, this);
    			}
    			else if(format.equals(TYPE_YDM_SURFACE)) {
    				write_indexed_tria_to_ydm_file(segs, file_name, mcs, trans, export_normals, this);
    			}
    			else {
    				// An unknown format is only reported and no file is opened.
    				YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "unknown export format");
    			}
    		}
    	};

    	t.start();
    }

	/****************************************
	 * STL export
	 ****************************************/

	private static void
	 write_stl_asc_trias(
    		String solid_name,
    		IndexedTriangleArray ita,
    		Transform3D trans,
    		BufferedWriter out,
    		String ln,
    		RSThread monitor) throws IOException {

		// Writes one "solid ... endsolid" block for one mesh, one facet per index triple, reusing
		// these scratch vectors for every facet.
		Point3f  v0      = new Point3f();
        Point3f  v1      = new Point3f();
        Point3f  v2      = new Point3f();
		Vector3f normal  = new Vector3f();
        Vector3f normal2 = new Vector3f();
        Vector3f normal3 = new Vector3f();
        Transform3D normal_trans = normal_transform(trans);

	    // The header and the closing line are written even for a null or empty array, so such a
	    // shape still gives an empty solid block.
	    out.write("solid " + solid_name + ln);
	    
	    if(ita != null) {
	    	if(ita.getIndexCount() > 0) {

	    		// Locale.US keeps '.' as the decimal mark and grouping is off, so no thousands
	    		// separators appear; with zero minimum digits 2.0f prints as "2" and 1.5f as
	    		// "1.5".
	    		NumberFormat nf = NumberFormat.getInstance(Locale.US);
	    		nf.setGroupingUsed(false);
	    		nf.setMinimumFractionDigits(0);
	    		nf.setMaximumFractionDigits(20);

	    		// Steps three indices per facet, so the index count is taken to be a multiple of
	    		// 3.
	    		for(int i=0; i<ita.getIndexCount(); i+=3) {
	    			ita.getCoordinate(ita.getCoordinateIndex(i+0), v0);
	    			ita.getCoordinate(ita.getCoordinateIndex(i+1), v1);
	    			ita.getCoordinate(ita.getCoordinateIndex(i+2), v2);

	    			if(trans != null) {
	    				trans.transform(v0);
	    				trans.transform(v1);
	    				trans.transform(v2);
	    			}

	    			// The facet normal is the sum of the three vertex normals, looked up by
	    			// coordinate index, then transformed and normalized.
	    			ita.getNormal(ita.getCoordinateIndex(i+0), normal);
	    			ita.getNormal(ita.getCoordinateIndex(i+1), normal2);
	    			ita.getNormal(ita.getCoordinateIndex(i+2), normal3);
	    			normal.add(normal2);
	    			normal.add(normal3);
	    			if(normal_trans != null) { normal_trans.transform(normal); }
	    			normal.normalize();

	    			out.write(" facet normal " + nf.format(normal.x) + " " + nf.format(normal.y) + " " + nf.format(normal.z) + ln);
	    			out.write("  outer loop" + ln);
	    			out.write("   vertex " + nf.format(v0.x) + " " + nf.format(v0.y) + " " + nf.format(v0.z) + ln);
	    			out.write("   vertex " + nf.format(v1.x) + " " + nf.format(v1.y) + " " + nf.format(v1.z) + ln);
	    			out.write("   vertex " + nf.format(v2.x) + " " + nf.format(v2.y) + " " + nf.format(v2.z) + ln);
	    			out.write("  endloop" + ln);
	    			out.write(" endfacet" + ln);
	    			// One progress step per facet, matching the total that count_triangles gives
	    			// the monitor.
	    			if(monitor != null) { monitor.inc_progress_value(1); }
	    		}
	    	}
	    }

	    out.write("endsolid " + solid_name + ln);
	}

    private static void
    	write_stl_bin_trias(
    			IndexedTriangleArray ita,
    			Transform3D trans,
    			FileOutputStream fos,
    			RSThread monitor) throws IOException {

	    // Binary counterpart of write_stl_asc_trias: one 50-byte record per facet, written
	    // straight to the stream with no solid header of its own.
	    Point3f  v0      = new Point3f();
	    Point3f  v1      = new Point3f();
	    Point3f  v2      = new Point3f();
	    Vector3f normal  = new Vector3f();
	    Vector3f normal2 = new Vector3f();
	    Vector3f normal3 = new Vector3f();
	    Transform3D normal_trans = normal_transform(trans);

	    // Twelve 4-byte floats fill bytes 0 to 47; bytes 48 and 49, the attribute count, are never
	    // set and stay zero across every reused record.
	    byte[] buf = new byte[50];

	    if(ita != null) {
	    	if(ita.getIndexCount() > 0) {

	    		for(int i=0; i<ita.getIndexCount(); i+=3) {
	    			ita.getCoordinate(ita.getCoordinateIndex(i+0), v0);
	    			ita.getCoordinate(ita.getCoordinateIndex(i+1), v1);
	    			ita.getCoordinate(ita.getCoordinateIndex(i+2), v2);

	    			if(trans != null) {
	    				trans.transform(v0);
	    				trans.transform(v1);
	    				trans.transform(v2);
	    			}

	    			ita.getNormal(ita.getCoordinateIndex(i+0), normal);
	    			ita.getNormal(ita.getCoordinateIndex(i+1), normal2);
	    			ita.getNormal(ita.getCoordinateIndex(i+2), normal3);
	    			normal.add(normal2);
	    			normal.add(normal3);
	    			if(normal_trans != null) { normal_trans.transform(normal); }
	    			normal.normalize();

	    			// Record layout is normal, then v0, v1, v2, each as x, y, z at consecutive
	    			// 4-byte offsets.
	    			write_stl_float(normal.x, buf, 0);
	    			write_stl_float(normal.y, buf, 4);
	    			write_stl_float(normal.z, buf, 8);
	    			write_stl_float(v0.x,     buf, 12);
	    			write_stl_float(v0.y,     buf, 16);
	    			write_stl_float(v0.z,     buf, 20);
	    			write_stl_float(v1.x,     buf, 24);
	    			write_stl_float(v1.y,     buf, 28);
	    			write_stl_float(v1.z,     buf, 32);
	    			write_stl_float(v2.x,     buf, 36);
	    			write_stl_float(v2.y,     buf, 40);
	    			write_stl_float(v2.z,     buf, 44);

	    			fos.write(buf);
	    			if(monitor != null) { monitor.inc_progress_value(1); }
	    		}
	    	}
	    }
	}

    /**
     * Normals take the inverse transpose of the vertex transform, so that they stay perpendicular
     * to the facets under a non-uniform scale. Null for no transform.
     */
    private static Transform3D normal_transform(Transform3D trans) {
    	if(trans == null) return null;
    	// Works on a copy so the caller's vertex transform is left as it is.
    	Transform3D normal_trans = new Transform3D(trans);
    	normal_trans.invert();
    	normal_trans.transpose();
    	return normal_trans;
    }

    /**
     * Writes the value little-endian, low byte first: 258 (0x00000102) becomes 02 01 00 00.
     */
    private static final void write_stl_int(FileOutputStream fos, int value) throws IOException {
		byte[] buf = new byte[4];

		// The unsigned shift needs no mask for the top byte; the others are masked to their low 8
		// bits.
		buf[3] = (byte) (value >>> 24);
		buf[2] = (byte) ((value >> 16) & 0xff);
		buf[1] = (byte) ((value >> 8) & 0xff);
		buf[0] = (byte) (value & 0xff);

		fos.write(buf);
	}

	private static final void write_stl_float(float f, byte buf[], int idx) {
		// Raw IEEE 754 bits, stored little-endian at idx..idx+3: 1.0f (0x3F800000) becomes 00 00
		// 80 3F.
		int bits = Float.floatToRawIntBits(f);

		buf[idx + 3] = (byte)(bits >>> 24);
		buf[idx + 2] = (byte)((bits >> 16) & 0xff);
		buf[idx + 1] = (byte)((bits >> 8) & 0xff);
		buf[idx + 0] = (byte)(bits & 0xff);
	}

	/**
	 * Writes one binary STL holding every shape's facets in order; the monitor's maximum is the
	 * total triangle count.
	 */
	public static final void write_indexed_tria_to_bin_stl_file(
			String file_name,
			Shape3D[] mcs,
			Transform3D trans,
			boolean export_normals,
			RSThread monitor) {

		if(monitor != null) {
			int progress_max = count_triangles(mcs);
			monitor.set_progress_attributes("writing STL BIN file", 0, progress_max, 0);
		}

	
		try {
			IndexedTriangleArray ita = null;

			FileOutputStream fos = new FileOutputStream(file_name);
			
			// Binary STL starts with an 80-byte header; it is written as all zeros. One facet
			// count for all shapes follows.
			fos.write(new byte[80]);
			// This count must equal the records written below; count_triangles sums index counts
			// of all sub-geometries, and combine_itas keeps all of them, so both agree.
			write_stl_int(fos, count_triangles(mcs));
			
			for(int i = 0; i < mcs.length; i++ ) {
				// A single geometry is exported as is; several are merged first so one array can
				// be walked.
				if(mcs[i].numGeometries() == 1) {
					System.out.println("export: using geom 0");
					ita = (IndexedTriangleArray) mcs[i].getGeometry();
				} else {
					System.out.println("export: combining " + mcs[i].numGeometries() + " geoms");
					ita = combine_itas(mcs[i], export_normals);				
				}
				
				if(ita != null) {
					write_stl_bin_trias(ita, trans, fos, monitor);
				}
				
			} 

			fos.close();
		}
		catch(IOException e) {
			e.printStackTrace();
			// The error is both printed and reported to the user; no partial-file cleanup follows.
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "writing STL BIN file failed: " + e.getMessage());
		}
	}
	
	/**
	 * Sums index count divided by 3 over each sub-geometry, with integer division, so 7 indices
	 * count as 2 triangles; null geometries add 0, and any geometry that is not an
	 * IndexedTriangleArray makes the cast throw.
	 */
	public static int count_triangles(Shape3D shp) {
	
		int tria_num = 0;
		int sub_geom_num = shp.numGeometries();
		for(int j = 0; j < sub_geom_num; j++) {
			IndexedTriangleArray ita_shp = (IndexedTriangleArray) shp.getGeometry(j);
			if(ita_shp != null) tria_num += ita_shp.getIndexCount() / 3;
		}
		
		return tria_num;
	}
	
	public static int count_triangles(Shape3D[] shps) {
		int tria_num = 0;
		for(int i = 0; i < shps.length; i++) {
			tria_num += count_triangles(shps[i]);
		}
		return tria_num;
	}

	     /**
	      * Writes an ASCII STL with one solid per shape, named names[i], so names must be at least
	      * as long as mcs.
	      */
	     public static void
	     write_indexed_tria_to_asc_stl_file(
	    		 String file_name,
	    		 String[] names,
	    		 Shape3D[] mcs,
	    		 Transform3D trans,
	    		 boolean export_normals,
	    		 RSThread monitor) {

	    	if(monitor != null) {
	    		int progress_max = count_triangles(mcs);
	    		monitor.set_progress_attributes("writing STL ASC file", 0, progress_max, 0);
	    	}

	     	try {
	     		BufferedWriter out = new BufferedWriter(new FileWriter(file_name));
	     		// Lines end in "\n" whatever the platform separator is.
	     		String ln = "\n";

	     		// mc_surf shapes might consist of multiple geoms
	     		IndexedTriangleArray ita;
	    		for(int i = 0; i < mcs.length; i++) {
	    			if(mcs[i].numGeometries() == 1) {
						ita = (IndexedTriangleArray) mcs[i].getGeometry();				
					} else ita = combine_itas(mcs[i], export_normals);
					
					write_stl_asc_trias(names[i], ita, trans, out, ln, monitor);
	     		}

	     		out.close();
	     	}
	     	catch(IOException ex) {
	     		System.err.println("Unhandeld excepction in GeometryTools::export_mc_surface: " + ex);
	     		YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "writing STL ASC file failed: " + ex.getMessage());
	     	}
	     }

	     /****************************************
		 * JanusReader_style export
		 ****************************************/
		 private static IndexedTriangleArray combine_itas(Shape3D shp, boolean create_normals) {
			// Gathers the shape's geometries in order and merges them with the array overload.
			int geometry_number = shp.numGeometries();
			IndexedTriangleArray[] itas = new IndexedTriangleArray[geometry_number];
			for(int i = 0; i < geometry_number; i++) {
				itas[i] = (IndexedTriangleArray) shp.getGeometry(i);
			}
			return combine_itas(itas, create_normals);		
		 }
		 
		 private static IndexedTriangleArray combine_itas(IndexedTriangleArray[] itas, boolean create_normals) {
			// A lone array is returned itself, not a copy, so it stays shared with the shape.
			if(itas.length == 1) return itas[0];
		
			// Point3f compares by value, so equal positions, in different arrays or within one,
			// map to a single merged vertex.
			HashMap<Point3f, Integer> vert_map = new HashMap<Point3f, Integer>();
			
			// count indices
			int tria_count = 0;		
			// This sums index counts, not triangles, and is passed below as the merged array's
			// index count.
			for(int i=0; i < itas.length; i++) tria_count += itas[i].getIndexCount();
			// count distinct verts
			Point3f p = new Point3f();
			int vert_count = 0;		
			// New indices follow first appearance: arrays with vertices (0,0,0),(1,0,0) and
			// (1,0,0),(0,1,0) give indices 0, 1, 0 reused, 2, so three vertices.
			for(int i=0; i < itas.length; i++) {
				IndexedTriangleArray ita = itas[i];
				if(ita != null) {
					for(int j=0; j < ita.getVertexCount(); j++) {
						ita.getCoordinate(j, p);
						if(!vert_map.containsKey(p)) {
							// A copy is stored because p is overwritten on each read.
							vert_map.put(new Point3f(p), vert_count++);
						}
					}
				}
			}
			
			IndexedTriangleArray combined_ita = 
				new IndexedTriangleArray(vert_count, GeometryArray.COORDINATES | GeometryArray.NORMALS, tria_count); 
			
			Vector3f n = new Vector3f();
			int tria_idx = 0;
			
			for(int i=0; i < itas.length; i++) {			
				IndexedTriangleArray ita = itas[i];
				if(ita != null) {
			
					// copy vertices and normals
					for(int j=0; j < ita.getVertexCount(); j++) {
						// Where a position repeats, the normal from the last array written wins.
						ita.getCoordinate(j, p);
						int new_vert_idx = vert_map.get(p);
						combined_ita.setCoordinate(new_vert_idx, p);
						ita.getNormal(j, n); combined_ita.setNormal(new_vert_idx, n);
					}
					
					// copy trias
					for(int j=0; j < ita.getIndexCount(); j++) {
						// Each old index is remapped through its position, and the normal index is
						// set equal to the coordinate index.
						int old_vert_idx = ita.getCoordinateIndex(j);
						ita.getCoordinate(old_vert_idx, p);
						int new_vert_idx = vert_map.get(p);
						combined_ita.setCoordinateIndex(tria_idx, new_vert_idx);
						combined_ita.setNormalIndex(tria_idx, new_vert_idx);
						tria_idx++;
					}
				}
			}
			
			return combined_ita;
		 }

	/**
	 * Writes one TriaSurf block per segment, with material colour, vertices, normals and index
	 * triples; mcs must have at least as many entries as segs.
	 */
	public static void
		 write_indexed_tria_to_janus_file(
				 Segment[] segs,
				 String file_name,
				 Shape3D[] mcs,
				 Transform3D trans,
				 boolean export_normals,
				 RSThread monitor) {

			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(file_name));
				String ln = "\n";
				
				Point3f p3f = new Point3f();
				Vector3f v3f = new Vector3f();
				Transform3D normal_trans = normal_transform(trans);
				
				// mc_surf shapes might consist of multiple geoms
				IndexedTriangleArray[] itas = new IndexedTriangleArray[segs.length];
				
				int progress_max = 0;
				for(int i = 0; i < segs.length; i++) {
					if(mcs[i].numGeometries() == 1) {
						itas[i] = (IndexedTriangleArray) mcs[i].getGeometry();				
					} else itas[i] = combine_itas(mcs[i], export_normals);
					
					progress_max += itas[i].getIndexCount();
					progress_max += itas[i].getVertexCount();
					if(export_normals) {progress_max += itas[i].getVertexCount();}
				}
					
				if(monitor != null) {
					monitor.set_progress_attributes("writing janus file", 0, progress_max, 0);
				}
				
				for(int i = 0; i < segs.length; i++) {
						
					Segment seg = segs[i];
					// new Color(int) takes bits 0 to 23 as RGB and ignores alpha; each channel is
					// scaled to 0..1, so 255 gives 1.0.
					Color color = new Color(seg.get_color());
					double r = color.getRed()   / 255.0;
					double g = color.getGreen() / 255.0;
					double b = color.getBlue()  / 255.0;
							
					out.write( "<TYPE> TriaSurf" + ln);
					out.write( "<IDENTIFIER> " + seg.get_name() + ln);
					out.write( "<BEGIN>" + ln);
					out.write( "Material: RGB: (" + r + 
																", " + g + 
																", " + b + ")" + ln);
		
					out.write( "Vertices: {" + ln);
					IndexedTriangleArray ita = itas[i];
					// Entries are separated, not terminated: every vertex but the last is followed
					// by " ; ". No vertices leave the braces empty.
					if(ita.getVertexCount() > 0) {
							for(int j = 0; j < ita.getVertexCount() - 1; j++) {
								ita.getCoordinate(j, p3f);
								// The transform acts on the scratch point, so the array's
								// coordinates are not changed.
								if(trans != null) {trans.transform(p3f);}
								out.write(p3f + " ; " + ln);
								if(monitor != null) {monitor.inc_progress_value(1);}
							}
						ita.getCoordinate(ita.getVertexCount() - 1, p3f);
						if(trans != null) {trans.transform(p3f);}
						out.write(p3f + ln);
						if(monitor != null) {monitor.inc_progress_value(1);}
					}
					
					out.write("}" + ln);
					
					
					if(export_normals) {
						out.write("Normals: {\n");
						if(ita.getVertexCount() > 0 ) {
							for(int j = 0; j < ita.getVertexCount() - 1; j++) {
								ita.getNormal(j, v3f);
								// Transformed normals are renormalized only when non-zero, since
								// normalizing a zero vector would give NaN.
								if(normal_trans != null) {normal_trans.transform(v3f); if(v3f.lengthSquared() > 0) v3f.normalize();}
								out.write(v3f + "; " + ln);
								if(monitor != null) {monitor.inc_progress_value(1);}
							}
							ita.getNormal(ita.getVertexCount() - 1, v3f);
							if(normal_trans != null) {normal_trans.transform(v3f); if(v3f.lengthSquared() > 0) v3f.normalize();}
							out.write(v3f + ln);
							if(monitor != null) {monitor.inc_progress_value(1);}
						}
						
					out.write("}\n");
					} else out.write("Normals: auto" + ln);
					
					out.write("Triangles: {\n");
					if(ita.getIndexCount() > 0) {
						int k;
						// The loop stops before the last triple so it can be written without a
						// separator: 9 indices give k = 0 and 3 in the loop and k = 6 after it; 3
						// indices skip the loop.
						for(k = 0; k < ita.getIndexCount() - 3; k+=3) {
							out.write("(" + ita.getCoordinateIndex(k + 0) + ", ");
							out.write(ita.getCoordinateIndex(k + 1) + ", ");
							out.write(ita.getCoordinateIndex(k + 2) + ") ;" + ln);
							if(monitor != null) {monitor.inc_progress_value(1);}
						}
						out.write("(" + ita.getCoordinateIndex(k + 0) + ", ");
						out.write(ita.getCoordinateIndex(k + 1) + ", ");
						out.write(ita.getCoordinateIndex(k + 2) + ")" + ln);
						if(monitor != null) {monitor.inc_progress_value(1);}
					}
						
					out.write("}" + ln);
					
					out.write("<END>" + ln);
				}
				out.close();
			}
			catch(IOException ex) {
				System.err.println("Unhandeld excepction in GeometryTools::export_mc_surface: " + ex);
				YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "writing janus file failed: " + ex.getMessage());
			}
		 }

		 /****************************************
	 	 * YdmSurface export
		 ****************************************/
	public static void write_indexed_tria_to_ydm_file(
		Segment[] segs,
		String file_name,
		Shape3D[] mcs,
		Transform3D trans,
		boolean export_normals,
		RSThread monitor) {

		// Exports only mcs[0]; segs is not read here.
		try {
			IndexedTriangleArray ita;
			
			// surface array consists only of one shape in this context
			if (mcs[0].numGeometries() == 1) {
				ita = (IndexedTriangleArray) mcs[0].getGeometry();
			} else
				ita = combine_itas(mcs[0], export_normals);
			
			if (monitor != null) {
				int progress_max = count_triangles(mcs);
				monitor.set_progress_attributes("writing ydm file", 0, progress_max, 0);
			}
			
			// The merged or single array is converted to a DMSurface, and the writer takes the
			// transform only when one is given.
			DMSurface dms = ITALoader.loadIndexedTriangleArray(ita);
			DMSurfaceWriter dmsw;
			
			if(trans != null) dmsw = new DMSurfaceWriter(dms, new File(file_name), trans);
			else dmsw = new DMSurfaceWriter(dms, new File(file_name));
			dmsw.write_data();
		} catch (IOException ex) {
			System.err.println("Unhandeld excepction in GeometryTools::export_mc_surface: " + ex);
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "writing ydm file failed: " + ex.getMessage());
		}
	}

}
