/*
 * Builds, at class load, two 256-entry tables that map a cube's set of marked corners to triangles
 * over twenty reference points in _v: twelve edge midpoints and eight corners of the unit cube.
 * Fourteen base patterns from get_case_str and get_case_trias, and their complements, go through
 * roll_dice. roll_dice turns each pattern and its triangles by quarter turns, using the _hnext and
 * _vnext permutations, and stores them under every index it reaches that is still empty. build
 * fills _lookup_old first and then _lookup_new, which swaps in its own triangles for three
 * complement cases.
 */
package misc;

import javax.vecmath.Point3f;

public final class MarchingTable {
	
	/** mapping of voxel point indices on the "upper plane" to the other planes */
	public static int[] _map_up = new int[12];
	/** mapping of voxel point indices on the "left plane" to the other planes */
	public static int[] _map_left = new int[12];
	/** mapping of voxel point indices on the "back plane" to the other planes */
	public static int[] _map_back = new int[12];
	/** lookup table for the triangulation of the voxel, uses the default marching cubes implementation */
	public static int[][] _lookup_old;
	/** lookup table for the triangulation of the voxel, uses an extended version */
	public static int[][] _lookup_new;
	
	/**
	 * Working table that build fills, then hands to _lookup_old or _lookup_new. Each entry is a
	 * flat list of _v indices, three per triangle, and a zero-length array means nothing has been
	 * stored yet.
	 */
	private static int[][] _lookup;
	/**
	 * Indices 0-11 are edge midpoints (0-3 on the y=0 face, 4-7 on the vertical edges, 8-11 on the
	 * y=1 face), and 12-19 are corners (12-15 at y=0, 16-19 at y=1).
	 */
	public static Point3f[] _v;
	/**
	 * Quarter turn about the y axis as a permutation of the twenty indices, cycling each group of
	 * four: corner 12 (0,0,0) goes to 13 (1,0,0), and midpoint 0 (0.5,0,0) goes to 1 (1,0,0.5).
	 */
	private static int[] _hnext;
	/**
	 * Quarter turn about the x axis: corners cycle 12, 16, 19, 15 and back to 12, so four turns
	 * give the identity, which the inner loops of roll_dice rely on.
	 */
	private static int[] _vnext;
	
	static {
		// Each map pairs an edge midpoint with the matching one on the opposite face: up sends the
		// y=1 edges 8-11 to the y=0 edges 0-3, left sends x=0 to x=1 (4 to 5), and back sends z=1
		// to z=0; entries not set stay 0.
		_map_up[8] = 0;
        _map_up[9] = 1;
        _map_up[11] = 3;
        _map_up[10] = 2;
        _map_left[4] = 5;
        _map_left[7] = 6;
        _map_left[11] = 9;
        _map_left[3] = 1;
        _map_back[2] = 0;
        _map_back[10] = 8;
        _map_back[7] = 4;
        _map_back[6] = 5;
		
		_hnext = new int[20];
		_vnext = new int[20];
		_v = new Point3f[20];
		_v[0] = new Point3f(0.5f, 0.0f, 0.0f);
		_v[1] = new Point3f(1.0f, 0.0f, 0.5f);
		_v[2] = new Point3f(0.5f, 0.0f, 1.0f);
		_v[3] = new Point3f(0.0f, 0.0f, 0.5f);
		_v[4] = new Point3f(0.0f, 0.5f, 0.0f);
		_v[5] = new Point3f(1.0f, 0.5f, 0.0f);
		_v[6] = new Point3f(1.0f, 0.5f, 1.0f);
		_v[7] = new Point3f(0.0f, 0.5f, 1.0f);
		_v[8] = new Point3f(0.5f, 1.0f, 0.0f);
		_v[9] = new Point3f(1.0f, 1.0f, 0.5f);
		_v[10] = new Point3f(0.5f, 1.0f, 1.0f);
		_v[11] = new Point3f(0.0f, 1.0f, 0.5f);
		_v[12] = new Point3f(0.0f, 0.0f, 0.0f);
		_v[13] = new Point3f(1.0f, 0.0f, 0.0f);
		_v[14] = new Point3f(1.0f, 0.0f, 1.0f);
		_v[15] = new Point3f(0.0f, 0.0f, 1.0f);
		_v[16] = new Point3f(0.0f, 1.0f, 0.0f);
		_v[17] = new Point3f(1.0f, 1.0f, 0.0f);
		_v[18] = new Point3f(1.0f, 1.0f, 1.0f);
		_v[19] = new Point3f(0.0f, 1.0f, 1.0f);
		_hnext[0] = 1;
		_hnext[1] = 2;
		_hnext[2] = 3;
		_hnext[3] = 0;
		_hnext[4] = 5;
		_hnext[5] = 6;
		_hnext[6] = 7;
		_hnext[7] = 4;
		_hnext[8] = 9;
		_hnext[9] = 10;
		_hnext[10] = 11;
		_hnext[11] = 8;
		_hnext[12] = 13;
		_hnext[13] = 14;
		_hnext[14] = 15;
		_hnext[15] = 12;
		_hnext[16] = 17;
		_hnext[17] = 18;
		_hnext[18] = 19;
		_hnext[19] = 16;
		_vnext[0] = 8;
		_vnext[1] = 5;
		_vnext[2] = 0;
		_vnext[3] = 4;
		_vnext[4] = 11;
		_vnext[5] = 9;
		_vnext[6] = 1;
		_vnext[7] = 3;
		_vnext[8] = 10;
		_vnext[9] = 6;
		_vnext[10] = 2;
		_vnext[11] = 7;
		_vnext[12] = 16;
		_vnext[13] = 17;
		_vnext[14] = 13;
		_vnext[15] = 12;
		_vnext[16] = 19;
		_vnext[17] = 18;
		_vnext[18] = 14;
		_vnext[19] = 15;
		
		// Must come after _hnext and _vnext are filled, because roll_dice indexes through them.
		build();
	}
	
	/**
	 * Character i sets bit i, so the leftmost character is bit 0: "10000000" gives 1 and
	 * "00000001" gives 128. The string needs at least eight characters or charAt throws.
	 */
	private static final int get_lookup_pos(final String v_str) {
		int pos = 0;
		for(int i = 7; i >= 0; i--) {
			if(v_str.charAt(i) == '1') {
				pos |= (1 << i);
			}
		}
		pos &= 0xFF;
		return pos;
	}
	
	/**
	 * Flattens the triangles three entries each, so two triangles take six ints, and replaces
	 * whatever array sat at pos.
	 */
	private static final void set_lookup(final int pos, final MarchingTriangle[] trias) {
		_lookup[pos] = new int[trias.length * 3];
		for(int k = 0, l = 0; k < trias.length; k++, l++) {
			_lookup[pos][k*3+0] = trias[l]._vi[0];
			_lookup[pos][k*3+1] = trias[l]._vi[1];
			_lookup[pos][k*3+2] = trias[l]._vi[2];
		}
	}
	
	/**
	 * Reads the case-string convention, where character i stands for corner 19-i: "00000001" gives
	 * [12] and "10000000" gives [19]. The first loop only counts the ones to size the array.
	 */
	private static final int[] str_to_points(final String v_str) {
		int sum = 0;
		int pos = 0;
		for(int i = 7; i >= 0; i--) {
			if(v_str.charAt(i) == '1') {
				sum++;
			}
		}
		int[] points = new int[sum];
		for(int i = 7; i >= 0; i--) {
			if(v_str.charAt(i) == '1') {
				points[pos] = 19-i;
				pos++;
			}
		}
		return points;
	}
	
	/**
	 * Writes in the opposite order to str_to_points, with corner 12 first and corner 19 last.
	 * After get_lookup_pos, bit k of the index therefore stands for corner 12+k: [12] gives
	 * "10000000", which is index 1.
	 */
	private static final String points_to_str(final int[] points) {
		String v_str = new String();
		for(int j = 7; j >= 0; j--) {
			int i;
			for(i = 0; i < points.length; i++) {
				if(points[i] == 19-j) {
					break;
				}
			}
			if(i == points.length) {
				v_str = v_str+"0";
			}
			else {
				v_str = v_str+"1";
			}
		}
		return v_str;
	}
	
	/**
	 * Turns the corner list and every triangle vertex in place with the same permutation, so the
	 * pattern and its surface stay aligned.
	 */
	private static final void h_rot(int[] points, final MarchingTriangle[] trias) {
		for(int i = 0; i < points.length; i++) {
			points[i] = _hnext[points[i]];
		}
		for(int i = 0; i < trias.length; i++) {
			trias[i]._vi[0] = _hnext[trias[i]._vi[0]];
			trias[i]._vi[1] = _hnext[trias[i]._vi[1]];
			trias[i]._vi[2] = _hnext[trias[i]._vi[2]];
		}
	}
	
	/**
	 * Same as h_rot but with the x-axis permutation.
	 */
	public static final void v_rot(int[] points, final MarchingTriangle[] trias) {
		for(int i = 0; i < points.length; i++) {
			points[i] = _vnext[points[i]];
		}
		for(int i = 0; i < trias.length; i++) {
			trias[i]._vi[0] = _vnext[trias[i]._vi[0]];
			trias[i]._vi[1] = _vnext[trias[i]._vi[1]];
			trias[i]._vi[2] = _vnext[trias[i]._vi[2]];
		}
	}
	
	/**
	 * Copies the triangles with the second and third vertices swapped, which reverses their
	 * winding, and reads the pattern from a String copy, so the caller's buffer and triangles are
	 * left unchanged. Each loop visits sixteen orientations: four y turns, each followed by four x
	 * turns. At each one it recomputes the index and stores the turned triangles only if the slot
	 * is empty, so the first case to reach an index keeps it. The extra h_rot and v_rot start the
	 * second pass from a shifted orientation.
	 */
	public static final void roll_dice(final StringBuffer v_str_orig, final MarchingTriangle[] trias_orig) {
		int pos;
		MarchingTriangle[] trias;
		String v_str;
		int[] v_points;
		
		trias = new MarchingTriangle[trias_orig.length];
		for(int k = 0; k < trias.length; k++) {
			trias[k] = new MarchingTriangle(trias_orig[k]._vi[0],
											trias_orig[k]._vi[2],
											trias_orig[k]._vi[1]);
		}
		v_str = new String(v_str_orig);
		v_points = str_to_points(v_str);
		for(int hori = 0; hori < 4; hori++) {
			for(int verti = 0; verti < 4; verti++) {
				v_str = points_to_str(v_points);
				pos = get_lookup_pos(v_str);
				if(_lookup[pos].length == 0) {
					set_lookup(pos, trias);
				}
				v_rot(v_points, trias);
			}
			h_rot(v_points, trias);
		}
		h_rot(v_points, trias);
		v_rot(v_points, trias);
		for(int hori = 0; hori < 4; hori++) {
			for(int verti = 0; verti < 4; verti++) {
				v_str = points_to_str(v_points);
				pos = get_lookup_pos(v_str);
				if(_lookup[pos].length == 0) {
					set_lookup(pos, trias);
				}
				v_rot(v_points, trias);
			}
			h_rot(v_points, trias);
		}
	}
	
	/**
	 * Swaps the first two vertices. After roll_dice swaps the last two, (a,b,c) is stored as
	 * (b,c,a), which has the same winding, while direct cases are stored as (a,c,b). Complements
	 * therefore face the opposite way from their direct case.
	 */
	private static final MarchingTriangle[] invert_trias(final MarchingTriangle[] trias) {
		int a, b, c;
		MarchingTriangle[] inv_trias;
		
		inv_trias = new MarchingTriangle[trias.length];
		for(int k = 0; k < trias.length; k++) {
			a = trias[k]._vi[0];
			b = trias[k]._vi[1];
			c = trias[k]._vi[2];
			inv_trias[k] = new MarchingTriangle(b, a, c);
		}
		return inv_trias;
	}
	
	/**
	 * Patterns for cases 1 to 14 in the str_to_points convention; case 1 marks corner 12 alone.
	 * Every string has at least one '1' and one '0', and any other number returns null.
	 */
	public static final StringBuffer get_case_str(final int mc_case) {
		switch(mc_case) {
		case 1:
			return new StringBuffer("00000001");
		case 2:
			return new StringBuffer("00000011");
		case 3:
			return new StringBuffer("00100001");
		case 4:
			return new StringBuffer("01000001");
		case 5:
			return new StringBuffer("00001110");
		case 6:
			return new StringBuffer("01000011");
		case 7:
			return new StringBuffer("01010010");
		case 8:
			return new StringBuffer("00001111");
		case 9:
			return new StringBuffer("10001101");
		case 10:
			return new StringBuffer("01010101");
		case 11:
			return new StringBuffer("01001101");
		case 12:
			return new StringBuffer("00011110");
		case 13:
			return new StringBuffer("10100101");
		case 14:
			return new StringBuffer("10001110");
		default:
			return null;
		}
	}
	
	/**
	 * Flips each character, so "00000001" becomes "11111110", the complementary corner set. Only
	 * cases 1 to 14 have a pattern to flip.
	 */
	public static final StringBuffer get_inv_case_str(final int mc_case) {
		StringBuffer str, inv_str;
		
		str = get_case_str(mc_case);
		inv_str = new StringBuffer(str);
		for(int i = 0; i < str.length(); i++) {
			if(str.charAt(i) == '0') {
				inv_str.setCharAt(i, '1');
			}
			else {
				inv_str.setCharAt(i, '0');
			}
		}
		return inv_str;
	}
	
	/**
	 * Triangles for each base case as triples of _v indices, numbered like get_case_str; returns
	 * null outside 1 to 14.
	 */
	private static final MarchingTriangle[] get_case_trias(final int mc_case) {
		MarchingTriangle[] trias = null;
		
		switch(mc_case) {
		case 1:
			trias = new MarchingTriangle[1];
			trias[0] = new MarchingTriangle(0,3,4);
			break;
		case 2:
			trias = new MarchingTriangle[2];
			trias[0] = new MarchingTriangle(5,3,4);
			trias[1] = new MarchingTriangle(3,5,1);
			break;
		case 3:
			trias = new MarchingTriangle[2];
			trias[0] = new MarchingTriangle(0,3,4);
			trias[1] = new MarchingTriangle(8,9,5);
			break;
		case 4:
			trias = new MarchingTriangle[2];
			trias[0] = new MarchingTriangle(0,3,4);
			trias[1] = new MarchingTriangle(6,9,10);
			break;
		case 5:
			trias = new MarchingTriangle[3];
			trias[0] = new MarchingTriangle(0,5,3);
			trias[1] = new MarchingTriangle(7,3,5);
			trias[2] = new MarchingTriangle(5,6,7);
			break;
		case 6:
			trias = new MarchingTriangle[3];
			trias[0] = new MarchingTriangle(3,4,5);
			trias[1] = new MarchingTriangle(5,1,3);
			trias[2] = new MarchingTriangle(6,9,10);
			break;
		case 7:
			trias = new MarchingTriangle[3];
			trias[0] = new MarchingTriangle(0,5,1);
			trias[1] = new MarchingTriangle(4,11,8);
			trias[2] = new MarchingTriangle(9,10,6);
			break;
		case 8:
			trias = new MarchingTriangle[2];
			trias[0] = new MarchingTriangle(4,5,6);
			trias[1] = new MarchingTriangle(6,7,4);
			break;
		case 9:
			trias = new MarchingTriangle[4];
			trias[0] = new MarchingTriangle(10,11,4);
			trias[1] = new MarchingTriangle(4,0,10);
			trias[2] = new MarchingTriangle(6,10,0);
			trias[3] = new MarchingTriangle(0,1,6);
			break;
		case 10:
			trias = new MarchingTriangle[4];
			trias[0] = new MarchingTriangle(0,3,8);
			trias[1] = new MarchingTriangle(11,8,3);
			trias[2] = new MarchingTriangle(1,9,2);
			trias[3] = new MarchingTriangle(10,2,9);
			break;
		case 11:
			trias = new MarchingTriangle[4];
			trias[0] = new MarchingTriangle(0,7,4);
			trias[1] = new MarchingTriangle(7,0,9);
			trias[2] = new MarchingTriangle(1,9,0);
			trias[3] = new MarchingTriangle(9,10,7);
			break;
		case 12:
			trias = new MarchingTriangle[4];
			trias[0] = new MarchingTriangle(8,4,11);
			trias[1] = new MarchingTriangle(0,5,3);
			trias[2] = new MarchingTriangle(7,3,5);
			trias[3] = new MarchingTriangle(5,6,7);
			break;
		case 13:
			trias = new MarchingTriangle[4];
			trias[0] = new MarchingTriangle(0,3,4);
			trias[1] = new MarchingTriangle(5,8,9);
			trias[2] = new MarchingTriangle(7,10,11);
			trias[3] = new MarchingTriangle(2,1,6);
			break;
		case 14:
			trias = new MarchingTriangle[4];
			trias[0] = new MarchingTriangle(3,0,11);
			trias[1] = new MarchingTriangle(6,11,0);
			trias[2] = new MarchingTriangle(0,5,6);
			trias[3] = new MarchingTriangle(11,6,10);
			break;
		default:
			break;
		}
		return trias;
	}
	
	/**
	 * Each table gets all direct cases before any complement, so on an index both reach, the
	 * direct triangles stay. Turns keep the number of marked corners, and no pattern is all ones
	 * or all zeros, so indices 0 and 255 stay zero-length in both tables. Calling build again
	 * replaces both public tables with new arrays.
	 */
	public static final void build() {
		_lookup = new int[256][0]; // default marching cubes version
		for(int i = 1; i < 15; i++) {
			roll_dice(get_case_str(i), get_case_trias(i));
		}
		for(int i = 1; i < 15; i++) {
			roll_dice(get_inv_case_str(i), invert_trias(get_case_trias(i)));
		}
		_lookup_old = _lookup;
		// from here on extended version
		_lookup = new int[256][0];
		for(int i = 1; i < 15; i++) {
			roll_dice(get_case_str(i), get_case_trias(i));
		}
		for(int i = 1; i < 15; i++) {
			MarchingTriangle[] trias;
			// Complements of cases 3, 6 and 7 use their own triangle lists without invert_trias,
			// so roll_dice stores them with the second and third vertices swapped, just like a
			// direct case.
			switch(i) {
			case 3: // 3s
				trias = new MarchingTriangle[4];
				trias[0] = new MarchingTriangle(8,4,3);
				trias[1] = new MarchingTriangle(3,9,8);
				trias[2] = new MarchingTriangle(9,3,5);
				trias[3] = new MarchingTriangle(0,5,3);
				roll_dice(get_inv_case_str(i), trias);
				break;
			case 6: // 6s
				trias = new MarchingTriangle[5];
				trias[0] = new MarchingTriangle(3,5,4);
				trias[1] = new MarchingTriangle(5,3,9);
				trias[2] = new MarchingTriangle(10,9,3);
				trias[3] = new MarchingTriangle(3,6,10);
				trias[4] = new MarchingTriangle(6,3,1);
				roll_dice(get_inv_case_str(i), trias);
				break;
			case 7: // 7s
				trias = new MarchingTriangle[5];
				trias[0] = new MarchingTriangle(4,0,11);
				trias[1] = new MarchingTriangle(10,11,0);
				trias[2] = new MarchingTriangle(0,6,10);
				trias[3] = new MarchingTriangle(6,0,1);
				trias[4] = new MarchingTriangle(9,5,8);
				roll_dice(get_inv_case_str(i), trias);
				break;
			default: // all others
				roll_dice(get_inv_case_str(i), invert_trias(get_case_trias(i)));
				break;
			}
		}
		_lookup_new = _lookup;
	}
	
	private MarchingTable() { }

	/** One triangle of a case, as three indices into _v. */
	public static final class MarchingTriangle {
		/**
		 * h_rot and v_rot rewrite these values in place, which is why roll_dice works on copies.
		 */
		public final int[] _vi = new int[3];

		public MarchingTriangle(int a, int b, int c) {
			_vi[0] = a;
			_vi[1] = b;
			_vi[2] = c;
		}
	}
}
