/*
 * Turns triangle geometry into Java 3D IndexedTriangleArray objects, or adds it to a
 * LinkedTriaSurface, from either a line-based text format or an STLFileReader. The file and stream
 * entry points wrap their source in a BufferedReader and pass it to the reader-based parser. That
 * parser checks five fixed header lines, then reads a vertex block, an optional normal block and a
 * triangle block. The STL methods pull facets one at a time in the order the reader yields them
 * and report progress to an optional RSThread. Failures go to stderr and return null or false,
 * except in the STL array reader, which passes IOExceptions on to the caller.
 */
package misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.linkedsurface.LinkedTriaSurface;
import misc.linkedsurface.validator.LTSImportInfo;
import misc.stl.STLFileReader;

import threads.RSThread;

public class GeometryImport{
	/**
	 * import janus formated geometry data a IndexedTriangleArray
	 * @param filename
	 * @return
	 */
	public static IndexedTriangleArray read_indexed_tria_from_janus_file(String filename){
		// Try-with-resources closes the file even when parsing returns early.
		// FileNotFoundException is an IOException, so a missing file also ends in the message and
		// a null result.
		try(BufferedReader in =  new BufferedReader(new FileReader(filename))){
			return read_indexed_tria_from_janus_buffered_reader(in);
		}catch(IOException e){
			System.err.println("Unhandeld IOExcepction in GeometryImport::read_indexed_tria_from_janus_file " + e);
		}
		return null;
	}
	
	/**
	 * import janus formated geometry data a IndexedTriangleArray
	 * @param is
	 * @return
	 */
	public static IndexedTriangleArray read_indexed_tria_from_janus_input_stream(InputStream is){			
			// The stream is never closed here, so the caller keeps ownership of it. Characters are
			// decoded with the platform default charset.
			BufferedReader in =  new BufferedReader(new InputStreamReader(is));
			return read_indexed_tria_from_janus_buffered_reader(in);
	}
	
	
	/**
	 * import janus formated geometry data a IndexedTriangleArray
	 * @param in
	 * @return
	 */
	public static IndexedTriangleArray read_indexed_tria_from_janus_buffered_reader(BufferedReader in){
		// The parser consumes lines strictly in order, so each block must follow the one before
		// it, with no blank lines in between.
		String s;
		List<Point3f> verts  = new ArrayList<Point3f>();
		List<Vector3f> norms = new ArrayList<Vector3f>();
		List<Integer> trias = new ArrayList<Integer>();
		try{
			// If the input is empty, readLine returns null and the next call throws a
			// NullPointerException, which the first catch below handles as truncated data.
			s = in.readLine();
			if (!s.equalsIgnoreCase("<TYPE> TriaSurf")){
				System.err.println("<TYPE> TriaSurf not found");
				return null;
			}
			s = in.readLine();
			if (!s.contains("<IDENTIFIER>" )){
				System.err.println("<BEGIN> not found");
				return null;
			}
			s = in.readLine();
			if (!s.contains("<BEGIN>")){
				System.err.println("<BEGIN> not found");
				return null;
			}		
			s = in.readLine();
			if (!s.contains("Material:")){
				System.err.println("Material not found");
				return null;
			}
			s = in.readLine();
			if (!s.contains("Vertices: {")){
				System.err.println("Vertices not found");
				return null;
			}							
			// parse vertices
			s = in.readLine();
			// Each vertex line drops its first character and reads three floats split by commas,
			// with the third ending at ")". For example, "(1.0,2.0,3.0)" gives 1.0, 2.0 and 3.0.
			// The block ends on a line that is exactly "}".
			while(!(s.matches("}"))){
				s = s.substring(1);
				String sd = s.substring(0,s.indexOf(","));
				float d1 = Float.parseFloat(sd);
				s = s.substring(s.indexOf(",")+1);
				sd = s.substring(0,s.indexOf(","));
				float d2 = Float.parseFloat(sd);
				s = s.substring(s.indexOf(",")+1);
				sd = s.substring(0,s.indexOf(")"));
				float d3 = Float.parseFloat(sd);
				float [] pointVal = new float[3];
				pointVal[0] = d1;
				pointVal[1] = d2;
				pointVal[2] = d3;
				Point3f point = new Point3f(pointVal);
				verts.add(point);
				s = in.readLine();
			}	
			// parse normals
			s = in.readLine();
			// Any line other than "Normals: auto" is treated as the normal block header and
			// skipped, and the lines after it hold one normal per vertex in the same format as the
			// vertices.
			if (!s.equals("Normals: auto")){
				s = in.readLine();
				while(!(s.matches("}"))){
					s = s.substring(1);
					String sd = s.substring(0,s.indexOf(","));
					float d1 = Float.parseFloat(sd);
					s = s.substring(s.indexOf(",")+1);
					sd = s.substring(0,s.indexOf(","));
					float d2 = Float.parseFloat(sd);
					s = s.substring(s.indexOf(",")+1);
					sd = s.substring(0,s.indexOf(")"));
					float d3 = Float.parseFloat(sd);
					float [] pointVal = new float[3];
					pointVal[0] = d1;
					pointVal[1] = d2;
					pointVal[2] = d3;
					Vector3f point = new Vector3f(pointVal);
					norms.add(point);
					s = in.readLine();
				}
				// The counts must match because the normals are indexed with the same triangle
				// indices as the coordinates.
				if (verts.size() != norms.size()){
					System.err.println("Loading from Janusfile failed, _vertices.size() != _normals.size()");
					return null;
				}
			}////end parse normals			
			// parse triangles
			s = in.readLine();
			if (!s.equals("Triangles: {")){
				System.err.println("Triangles not found");
				return null;
			}	
			s = in.readLine();
			// Triangle lines skip the character after each comma, so "(0, 1, 2)" yields 0, 1 and
			// 2. Without that space, parseInt receives text starting with the comma and throws a
			// NumberFormatException.
			while(!(s.matches("}"))){
				s = s.substring(1);
				String sd = s.substring(0,s.indexOf(","));
				trias.add(Integer.parseInt(sd));
				s = s.substring(s.indexOf(",")+2);
				sd = s.substring(0,s.indexOf(","));
				trias.add(Integer.parseInt(sd));
				s = s.substring(s.indexOf(",")+2);
				sd = s.substring(0,s.indexOf(")"));
				trias.add(Integer.parseInt(sd));
				s = in.readLine();
			}	
			int[] tria_idx_array = new int[trias.size()];
			for (int c=0;c<trias.size();c++){
				tria_idx_array[c] = trias.get(c);
			}
			IndexedTriangleArray ita;
			// The third constructor argument is the number of indices, three per triangle. Normals
			// are only attached when a normal block was read.
			if (norms.size()>0){
				ita = new IndexedTriangleArray(verts.size(),IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS, trias.size());
				ita.setNormals(0,norms.toArray(new Vector3f[0]));
				ita.setCoordinates(0,verts.toArray(new Point3f[0]));
				ita.setCoordinateIndices(0,tria_idx_array);
				ita.setNormalIndices(0,tria_idx_array);
			}else{
				ita = new IndexedTriangleArray(verts.size(),IndexedTriangleArray.COORDINATES, trias.size());
				ita.setCoordinates(0,verts.toArray(new Point3f[0]));
				ita.setCoordinateIndices(0,tria_idx_array);
			}
			return ita;			
		}catch(NullPointerException | NumberFormatException | IndexOutOfBoundsException e){
			System.err.println("Loading from Janusfile failed, malformed or truncated data " + e);
			return null;
		}catch(IOException e){
			System.err.println("Unhandeld IOExcepction in GeometryImport::read_indexed_tria_from_janus_file " + e);
		}			
		return null;
	}	
	
	/**
	 * read linked tria surface from stl file
	 * @param reader
	 * @param lts
	 * @param import_info entry for remerging infos (if NULL no infos are fetched)
	 * @param parent_thread
	 * @return true if sucess
	 */
	public static boolean read_linked_tria_from_stl_file(STLFileReader reader,LinkedTriaSurface lts, LTSImportInfo import_info, RSThread parent_thread){
		// Only the reader's current object is read, so the progress maximum and the facet count
		// both come from num_of_facets[i].
		int num_of_objects = reader.getNumOfObjects();
		int[] num_of_facets = reader.getNumOfFacets();
		String[] names = reader.getObjectNames();
		int i = reader.getCurrentObjIndex();
		// paranoia  ...
		if (num_of_facets.length!=num_of_objects || names.length!=num_of_objects){
			System.err.println();
			return false;
		}
		int total_num_of_facets = num_of_facets[i];
		if (parent_thread!=null)
			parent_thread.set_progress_attributes("reading LTS ...",0,total_num_of_facets,0);
				
		if (import_info!=null){
			import_info.number_of_original_faces = num_of_facets[i];
			import_info.number_of_triangles_defined_twice = 0;
		}				
			
		// The normal, vertex and face_lv buffers are reused for every facet, and getNextFacet
		// overwrites them each time.
		double [] normal = new double[3];
		double [][] vertice = new double[3][3];
		LinkedTriaSurface.LinkedVert[] face_lv = new LinkedTriaSurface.LinkedVert[3];
		// A facet for which getNextFacet returns false is skipped but still advances the progress
		// counter.
		for (int j=0;j<num_of_facets[i];j++){
			boolean ok;
			try {
				ok = reader.getNextFacet(normal, vertice);
				if (ok){
					for (int k=0;k<3;k++){
						Point3d p = new Point3d(vertice[k][0],vertice[k][1],vertice[k][2]);
						face_lv[k] = lts.add_vert(p);
					}
					// If add_face leaves the face list the same size, the triangle is counted as
					// defined twice.
					int old = lts._flist.size();
					lts.add_face(face_lv[0],face_lv[1],face_lv[2]);
					if ((import_info!=null) && (lts._flist.size() == old) )
						import_info.number_of_triangles_defined_twice++;
				}
			} catch (InterruptedIOException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			if (parent_thread!=null)
				parent_thread.inc_progress_value(1);
		}							
		return true;
	}		
	
	/**
	 * 
	 * read indexed triangle array from stl file
	 * 
	 * @param filename
	 * @param parent_thread
	 * @return
	 * @throws InterruptedIOException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static IndexedTriangleArray[] read_indexed_tria_from_stl_file(String filename,RSThread parent_thread) throws InterruptedIOException, FileNotFoundException, IOException{
		IndexedTriangleArray[] itas = null;
		// All objects are read in sequence from one reader, so num_of_facets[i] facets are
		// consumed for object i before object i+1 starts.
		STLFileReader reader = new STLFileReader(new File(filename));
		int num_of_objects = reader.getNumOfObjects();
		int[] num_of_facets = reader.getNumOfFacets();
		String[] names = reader.getObjectNames();
		// paranoia  ...
		if (num_of_facets.length!=num_of_objects || names.length!=num_of_objects){
			return itas;
		}
		int total_num_of_facets = 0;
		for (int i=0;i<num_of_facets.length;i++)
			total_num_of_facets += num_of_facets[i];			
		if (parent_thread!=null)
			parent_thread.set_progress_attributes("reading ITA ...",0,total_num_of_facets,0);
		itas = new IndexedTriangleArray[num_of_objects];
		
		for(int i=0;i<num_of_objects;i++){
			// Each object gets its own map, so vertices are merged within an object but never
			// shared between objects. Point3f compares by value, so identical coordinates map to
			// one index.
			HashMap<Point3f, Integer> vert_map = new HashMap<Point3f, Integer>();
			ArrayList<Point3f> verts = new ArrayList<Point3f>();
			ArrayList<Integer> trias = new ArrayList<Integer>();
			ArrayList<Vector3f> norms = new ArrayList<Vector3f>();
			
			double [] normal = new double[3];
			double [][] vertice = new double[3][3];
			for (int j=0;j<num_of_facets[i];j++){
				boolean ok = reader.getNextFacet(normal, vertice);
				if (ok){
					for (int k=0;k<3;k++){
						// Coordinates are cast to float before lookup, so points that differ only
						// beyond float precision merge into one vertex.
						Point3f p = new Point3f((float)vertice[k][0],(float)vertice[k][1],(float)vertice[k][2]);
						if (!vert_map.containsKey(p)){
							vert_map.put(p, new Integer(verts.size()));
							verts.add(p);
							norms.add(new Vector3f());
						}
						trias.add(vert_map.get(p));
						// Every use of a vertex adds that facet's normal to the vertex's running
						// sum. For example, facet normals (0,0,1) and (1,0,0) sum to (1,0,1),
						// which normalizes to about (0.707,0,0.707), giving a smoothed per-vertex
						// normal.
						norms.get(vert_map.get(p)).add(new Vector3f((float)normal[0],(float)normal[1],(float)normal[2]));
					}
				}
				if (parent_thread!=null)
					parent_thread.inc_progress_value(1);
			}							
			int[] tria_idx_array = new int[trias.size()];
			for (int c=0;c<trias.size();c++){
				tria_idx_array[c] = trias.get(c);
			}
			IndexedTriangleArray ita = new IndexedTriangleArray(verts.size(),IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS, trias.size());
			ita.setCoordinates(0,verts.toArray(new Point3f[0]));
			ita.setCoordinateIndices(0,tria_idx_array);
			// Zero sums are left as zero vectors instead of being normalized.
			for (Vector3f n : norms)
				if (n.lengthSquared()>0)
					n.normalize();
			ita.setNormals(0,norms.toArray(new Vector3f[0]));
			ita.setNormalIndices(0,tria_idx_array);
			itas[i] = ita;
		}
		return itas;
	}	
	
}
