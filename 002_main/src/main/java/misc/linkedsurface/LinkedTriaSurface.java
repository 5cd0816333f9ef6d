package misc.linkedsurface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import misc.linkedsurface.storage.MyList;
import misc.linkedsurface.storage.MyListElement;
import misc.linkedsurface.storage.MyParentContainer;

/**
* Provides the basic representation for a linked surface.
*/
public class LinkedTriaSurface
{
	public final MyList<LinkedVert> _vlist; /* all vertex objects */
	public final MyList<LinkedTria> _flist; /* all face objects */
	public final MyList<LinkedEdge> _elist; /* all edge objects */

	/**
	 * Keyed by value; each key is the same object as that vertex's _p, so _p may only change
	 * through set_point, which re-keys the entry.
	 */
	protected final HashMap<Point3d, LinkedVert> _vertex_hash;

	
	/**
	* Provides the basic vertex interface for a surface.
	*/
	public final class LinkedVert extends LinkedPrimitive
	{
		public Point3d _p; /* The vertex coordinates */

		public MyParentContainer<LinkedTria> _fp; /* Parent faces of this vertex */
        public MyParentContainer<LinkedEdge> _ep; /* Parent edges of this vertex */

		/**
		 * Null once the vertex is deleted; is_alive reads this.
		 */
		private MyListElement<LinkedVert> _global;
		
		public LinkedVert(Point3d p)
		{
			_fp = new MyParentContainer<LinkedTria>(LinkedTria.class, 4);
			_ep = new MyParentContainer<LinkedEdge>(LinkedEdge.class, 2); 
			_p = p;
		}
		
		public LinkedList<LinkedVert> get_neighbours()
		{
			LinkedList<LinkedVert> neighbours = new LinkedList<LinkedVert>();
			Iterator<LinkedEdge> lei = _ep.iterator();
			while(lei.hasNext())
			{
				LinkedEdge le = lei.next();
				if(le._a == this)
				{
					neighbours.add(le._b);
				}
				else
				{
					neighbours.add(le._a);
				}
			}
			return neighbours;
		}
		
    	/* All position changing functions should come here to prevent
    	 * LinkedVert with identical coordinates */
    	public boolean set_point(Point3d new_point)
    	{
    		// True when the point is unchanged or was moved. False means another vertex already
    		// has those exact coordinates, and this vertex stays where it was.
    		boolean success = true;
    		if(!new_point.equals(_p))
    		{
    			if(LinkedTriaSurface.this._vertex_hash.containsKey(new_point))
    			{
    				System.err.println("Warning: Trying to modify LinkedVert " +
    						"coordinates to those of an already existing LinkedVert.");
    				success = false;
    			}
    			else
    			{
    				// Remove before mutating: the entry is found by the key's current hash, so
    				// changing _p first would leave an entry that can no longer be found or
    				// removed.
    				LinkedTriaSurface.this._vertex_hash.remove(this._p);
    				// Mutated in place, so holders of _p see the move and the key put back below
    				// is the same object.
    				this._p.set(new_point);
    				LinkedTriaSurface.this._vertex_hash.put(this._p, this);
    			}
    		}
    		return success;
    	}
    	
    	public boolean add(Tuple3d t)
    	{
    		// Works on a copy so _p stays untouched if set_point refuses the move; scale and
    		// transform do the same.
    		Point3d tmp = new Point3d(this._p);
    		tmp.add(t);
    		return set_point(tmp);
    	}
    	
    	public boolean sub(Tuple3d t)
    	{
    		Point3d tmp = new Point3d(this._p);
    		tmp.sub(t);
    		return set_point(tmp);
    	}
    	
    	public boolean scale(double sx, double sy, double sz)
    	{
    		Point3d tmp = new Point3d(this._p);
    		tmp.x *= sx;
    		tmp.y *= sy;
    		tmp.z *= sz;
    		return set_point(tmp);
    	}
    	
    	public boolean transform(Matrix4d m)
    	{
    		Point3d tmp = new Point3d(this._p);
    		// Transforming a Point3d applies the matrix translation as well as the rotation and
    		// scale.
    		m.transform(tmp);
    		return set_point(tmp);
    	}
		
		public boolean is_used()
		{
			// A vertex with neither edges nor faces is the only kind del_vert removes.
			if(_ep.size() != 0 || _fp.size() != 0)
			{
				return true;
			}
			return false;
		}
		
		public boolean is_alive()
		{
			if(_global == null)
			{
				return false;
			}
			return true;
		}
		
		public LinkedTriaSurface getLTS()
		{
			return LinkedTriaSurface.this;
		}

		/* identity comparison only */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			return false;
		}
	}

	/**
	* Provides the basic face interface for a surface.
	*/
	public final class LinkedTria extends LinkedPrimitive
	{
		public LinkedVert _a; /* Corner vertex A */
		public LinkedVert _b; /* Corner vertex B */
		public LinkedVert _c; /* Corner vertex C */

		public LinkedEdge _ab; /* The edge between vertices A and B */
		public LinkedEdge _bc; /* The edge between vertices B and C */
		public LinkedEdge _ca; /* The edge between vertices C and A */
		
		private MyListElement<LinkedTria> _global;

		public LinkedTria(
			LinkedVert a,
			LinkedVert b,
			LinkedVert c)
		{
			_a = a;
			_b = b;
			_c = c;
			
			_a._fp.add(this);
			_b._fp.add(this);
			_c._fp.add(this);

			// add_edge reuses an existing edge, so a face next to an existing one shares the
			// common edge, which then lists both faces. This constructor does not check for a
			// duplicate face or link into _flist; add_face does both.
			_ab = add_edge(a, b);
			_bc = add_edge(b, c);
			_ca = add_edge(c, a);
			
			_ab._fp.add(this);
			_bc._fp.add(this);
			_ca._fp.add(this);
		}

		/**
		* Compares the face object to the supplied vertices
		* there is no explicit order. You can specify the
		* corners in any order.
		* @param a corner vertex A
		* @param b corner vertex B
		*  @param c corner vertex C
		*/
		public boolean equals(
			LinkedVert a,
			LinkedVert b,
			LinkedVert c)
		{
			// All six orderings match, so winding is ignored: (a,b,c) and (a,c,b) are the same
			// face here.
			if	(
				(a == this._a) && (b == this._b) && (c == this._c)
				|| 
				(a == this._a) && (b == this._c) && (c == this._b)
				|| 
				(a == this._b) && (b == this._a) && (c == this._c)
				|| 
				(a == this._b) && (b == this._c) && (c == this._a) 
				|| 
				(a == this._c) && (b == this._a) && (c == this._b)
				|| 
				(a == this._c) && (b == this._b) && (c == this._a)
					)
				{
					return true;
				}
				else
				{
					return false;
				}
		}
		
		public LinkedTria get_adjacent_face(LinkedEdge edge)
		{
			// Returns the first other face on the edge. A boundary edge gives null, and an edge
			// with three or more faces gives only one of them.
			Iterator<LinkedTria> lfi = edge._fp.iterator();
			while(lfi.hasNext())
			{
				LinkedTria next_face = lfi.next();
				if (this != next_face)
				{
					return next_face;
				}
			}
			return null;
		}
		
		public boolean is_neighbour_of(LinkedTria face)
		{
			// A boundary edge yields null, so passing null returns true for any face with a
			// boundary edge.
			if (    get_adjacent_face(_ab) != face
					&& get_adjacent_face(_bc) != face
					&& get_adjacent_face(_ca) != face
					)
			{
				return false;
			}
			return true;
		}

		public double calc_area()
		{
			// Half the cross product length. Example: a=(0,0,0), b=(1,0,0), c=(0,1,0) gives cross
			// (0,0,1) and area 0.5.
			Vector3d ab = new Vector3d(_b._p);
			Vector3d ac = new Vector3d(_c._p);
			ab.sub(_a._p);
			ac.sub(_a._p);
			
			Vector3d cross_product = new Vector3d();
			cross_product.cross(ab, ac);
			
			return cross_product.length() / 2;
		}
		
		/**
		* Returns the normalized normal vector (right-handed) for the face
		*/
		public Vector3d  calc_normal()
		{
			Vector3d b_minus_a = new Vector3d(_b._p);
			b_minus_a.sub(_a._p);
			Vector3d c_minus_a = new Vector3d(_c._p);
			c_minus_a.sub(_a._p);

			Vector3d normal = new Vector3d();
			// Direction follows the winding a, b, c: the example above gives (0,0,1), and swapping
			// b and c flips it. A degenerate face has a zero cross product and no usable
			// direction.
			normal.cross(b_minus_a, c_minus_a);
			normal.normalize();

			return normal;
		}
		
		/**
		* Calculates the angle at the corner vertex with
		* respect to the specified LinkedVert
		* @param vert the corner vertex
		* @return the angle at the corner vertex
		*/
		public double calc_angle(LinkedVert vert)
		{
			Vector3d v1, v2;

			// Any vertex other than _a or _b is treated as _c, even one not on this face.
			if(vert == _a)
			{
				v1 = new Vector3d(_b._p);
				v2 = new Vector3d(_c._p);
				v1.sub(_a._p);
				v2.sub(_a._p);
			}
			else if(vert == _b)
			{
				v1 = new Vector3d(_a._p);
				v2 = new Vector3d(_c._p);
				v1.sub(_b._p);
				v2.sub(_b._p);
			}
			else
			{
				v1 = new Vector3d(_a._p);
				v2 = new Vector3d(_b._p);
				v1.sub(_c._p);
				v2.sub(_c._p);
			}

			// Radians from 0 to pi; a zero-length side leaves the quotient undefined.
			return Math.acos( v1.dot(v2) / (v1.length() * v2.length()) );
		}
		
		/**
		* Calculates the normal difference angle for a
		* specified edge
		* @param edge the edge
		* @return the normal difference angle
		*  @exception NullPointerException if
		* there is no face on the other side of the
		* edge
		*/
		public double calc_normal_diff_angle(LinkedEdge edge)
		{
			Vector3d v1 = calc_normal();
			Vector3d v2 = get_adjacent_face(edge).calc_normal();
			// Both normals are unit length, so the quotient is the cosine. 0 means the normals are
			// parallel, and pi means they point in opposite directions.
			return Math.acos( v1.dot(v2) / (v1.length() * v2.length()) );
		}

		
		/**
		* Checks whether a face contains the specified vertex
		* @param vertv the vertex
		* @return <b>0</b> - vertex does not belong to the face,
		* <b>1</b>, <b>2</b> or <b>3</b> - index of the matching corner
		*/
		public int contains(LinkedVert vertv)
		{
			if (vertv == this._a)
			{
				return 1;
			}
			else if (vertv == this._b)
			{
				return 2;
			}
			else if (vertv == this._c)
			{
				return 3;
			}
			else
			{
				return 0;
			}
		}
		
		/**
		* Changes a vertex of the face to the specified vertex
		* Takes care of deleting unused neighbours
		* @param idx index of the corner vertex that should be replaced
		* @param vert the vertex
		* @return <b>false</b> - if the new face would overlap with an existing face
		*  @exception NullPointerException if <b>idx</b> is not 1, 2 or 3
		*/
		public boolean set_vert(int idx, LinkedVert vert)
		{
			LinkedVert old_vert = null;
			LinkedEdge old_edge1 = null;
			LinkedEdge old_edge2 = null;
			// Checked before anything changes, so a refusal leaves the face as it was. Passing the
			// current corner finds this very face and also returns false.
			if (idx == 1)
			{
				if (LinkedTriaSurface.this.find_tria(vert, this._b, this._c) != null)
				{
					return false;
				}
				old_vert = this._a;
				old_edge1 = this._ab;
				old_edge2 = this._ca;
				
				this._ab = add_edge(vert, this._b);
				this._ca = add_edge(this._c, vert);
				
				// A reused edge may already list this face when it was one of its own edges; the
				// check keeps the entry from being added twice.
				if (!_ab._fp.contains(this))
				{
					this._ab._fp.add(this);
				}
				
				if (!_ca._fp.contains(this))
				{
					this._ca._fp.add(this);
				}
				
				this._a = vert;
			}
			else if (idx == 2)
			{
				if (LinkedTriaSurface.this.find_tria(this._a, vert, this._c) != null)
				{
					return false;
				}
				old_vert = this._b;
				old_edge1 = this._ab;
				old_edge2 = this._bc;
				
				this._ab = add_edge(this._a, vert);
				this._bc = add_edge(vert, this._c);
				
				if (!_ab._fp.contains(this))
				{
					this._ab._fp.add(this);
				}
				
				if (!_bc._fp.contains(this))
				{
					this._bc._fp.add(this);
				}
				
				this._b = vert;
			}
			else if (idx == 3)
			{
				if (LinkedTriaSurface.this.find_tria(this._a, this._b, vert) != null)
				{
					return false;
				}
				old_vert = this._c;
				old_edge1 = this._bc;
				old_edge2 = this._ca;
				
				this._bc = add_edge(this._b, vert);
				this._ca = add_edge(vert, this._a);
				
				if (!_bc._fp.contains(this))
				{
					this._bc._fp.add(this);
				}
				
				if (!_ca._fp.contains(this))
				{
					this._ca._fp.add(this);
				}
				
				this._c = vert;
			}
			
			vert._fp.add(this);

			// Detach before deleting: del_edge and del_vert only remove primitives with no
			// remaining parents, so old edges and vertices still used by other faces survive.
			// Edges go first because an edge keeps its endpoints' _ep non-empty.
			old_vert._fp.remove(this);
			old_edge1._fp.remove(this);
			old_edge2._fp.remove(this);
			del_edge(old_edge1);
			del_edge(old_edge2);			
			del_vert(old_vert);
			
			return true;
		}

		/**
		* Checks whether a face contains the specified edge
		* @param edge the edge
		* @return  <b>0</b> - edge does not belong to the face,
		* <b>1</b>, <b>2</b> or <b>3</b> - index of the matching edge
		*/
		public int contains(LinkedEdge edge)
		{
			if (edge == this._ab)
			{
				return 1;
			}
			else if (edge == this._bc)
			{
				return 2;
			}
			else if (edge == this._ca)
			{
				return 3;
			}
			else
			{
				return 0;
			}
		}
		
		public boolean is_alive()
		{
			if(_global == null)
			{
				return false;
			}
			return true;
		}
		
		public LinkedTriaSurface getLTS()
		{
			return LinkedTriaSurface.this;
		}
		
		/* identity comparison only */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			return false;
		}
	}

	/**
	* Provides the basic edge interface for a surface.
	*/
	public final class LinkedEdge extends LinkedPrimitive
	{
		public LinkedVert _a; /* Edge vertex A */
		public LinkedVert _b; /* Edge vertex B */
		
		public MyParentContainer<LinkedTria> _fp; /* Parent faces of this edge */
		
		private MyListElement<LinkedEdge> _global;

		public LinkedEdge(LinkedVert lva, LinkedVert lvb)
		{
			// Registers with both endpoints without looking for an existing edge; add_edge does
			// that lookup.
			_fp = new MyParentContainer<LinkedTria>(LinkedTria.class, 4); /* create face pointer */

			_a = lva; /* LinkedVert A */
			_b = lvb; /* LinkedVert B */

			lva._ep.add(this); /* Add edge pointer to LinkedVert A */
			lvb._ep.add(this); /* Add edge pointer to LinkedVert B */
		}

		/**
		* Compares the edge object to the supplied vertices
		* the vertex order is not important
		* @param lva edge vertex A
		* @param lvb edge vertex B
		* @see #compare_orientation
		*/
		public boolean equals(LinkedVert lva, LinkedVert lvb)
		{
			if	(
				(this._a == lva) && (this._b == lvb) 
				||
				(this._a == lvb) && (this._b == lva) 
					)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		* Compares the edge orientation to the supplied face
		* returns true if edge vertex A and B match to two
		* orientationally equivalent corner vertices of the face
		* @param lface the face
		* @return <b>true</b> the edge matches
		* @return <b>false</b> the edge does not match
		* @see #equals
		*/
		public boolean compare_orientation(LinkedTria lface)
		{
			boolean result = false;

			// True when a to b runs along the face winding: a to b, b to c, or c to a. Example:
			// face (p,q,r) matches edge (q,r) but not (r,q).
			if (lface._a == this._a)
			{
				if (lface._b == this._b)
				{
					result = true;
				}
			}
			else if (lface._b == this._a)
			{
				if (lface._c == this._b)
				{
					result = true;
				}
			}
			else
			{
				if (  (lface._c == this._a)
						&&(lface._a == this._b)
						)
					{
					result = true;
				}
			}

			return result;
		}

		public double length_squared()
		{
			Point3d a = _a._p;
			Point3d b = _b._p;
			return (
				(b.x-a.x)*(b.x-a.x) +
				(b.y-a.y)*(b.y-a.y) +
				(b.z-a.z)*(b.z-a.z)
				);
		}
		
		public double length()
		{
			return Math.sqrt(length_squared());
		}
		/**
		* Checks whether an edge contains the specified vertex
		* @param lv the vertex
		* @return <b>0</b> - vertex does not belong to the edge,
		* <b>1</b> or <b>2</b> - index of the matching endpoint
		*/
		public int contains(LinkedVert lv)
		{
			if (this._a == lv)
			{
				return 1;
			}
			else if (this._b == lv)
			{
				return 2;
			}
			else
			{
				return 0;
			}
		}
		
		public boolean is_alive()
		{
			if(_global == null)
			{
				return false;
			}
			return true;
		}
		
		public boolean is_used()
		{
			if(_fp.size() != 0)
			{
				return true;
			}
			return false;
		}
		
		public LinkedTriaSurface getLTS()
		{
			return LinkedTriaSurface.this;
		}
		
		/* identity comparison only */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			return false;
		}
	}

	private abstract class LinkedPrimitive
	{
		/**
		 * Indexed by user data id; unset slots are null.
		 */
		protected UserData[] _user_data_vec;
		/**
		 * Equals _user_data_vec.length once the array exists.
		 */
		protected int _length;

		protected LinkedPrimitive()
		{
			_user_data_vec = null;
			_length = 0;
		}
		
		/**
		* Returns the user data object at the specified position
		* @param id the id of the user data
		* @return user data object or NULL if the user data was
		* not specified or no user data object was attached at the specified id
		*/
		public UserData get_user_data(int id)
		{
			// Ids at or beyond _length give null; a negative id throws.
			return (  _user_data_vec != null
					&& _length > id
					)?_user_data_vec[id]:null;
		}

		/**
		* Frees the entry at the specified position of the user data vector
		* @param id the id of the user data
		*/
		protected void free_data(int id)
		{
			// Needs an earlier set_user_data with an id at least this large.
			_user_data_vec[id] = null;
		}

		/**
		* Attaches the specified user data object at the specified position
		* @param id id of the user data object where its attached
		* @param data the user data object to attach
		*/
		public void set_user_data(int id, UserData data)
		{
			// Grows to exactly id + 1 and never shrinks. Example: id 3 on an empty primitive gives
			// length 4, id 1 then keeps 4, and id 6 copies the 4 entries into length 7.
			if (_user_data_vec == null)
			{
				_user_data_vec = new UserData[id + 1];
				_length = id+1;
			}
			if (_user_data_vec.length <= id)
			{
				UserData[] new_data = new UserData[id + 1];
				System.arraycopy(_user_data_vec, 0, new_data, 0, _length);
				_user_data_vec = new_data;
				_length = id+1;
				
			}
			_user_data_vec[id] = data;
		}
		
		public abstract boolean is_alive();
	}
	
	/**
	* Constructor for a LinkedTriaSurface
	*/
	public LinkedTriaSurface()
	{
		_vlist = new MyList<LinkedVert>();
		_flist = new MyList<LinkedTria>();
		_elist = new MyList<LinkedEdge>();
		_vertex_hash = new HashMap<Point3d, LinkedVert>();
	}
	
	/**
	* Adds a vertex to the surface, does nothing if the specified
	* vertex already exists and returns the existing one.
	* @param p the vertex to add
	* @return a pointer to the new vertex
	* @return a pointer to the vertex if it already existed
	*/
	public LinkedVert add_vert(Point3d p)
	{
		LinkedVert lv;
		if(_vertex_hash.containsKey(p))
		{
			lv = _vertex_hash.get(p);
		} else
		{
			/* clone point object to prevent it from changing */
			Point3d new_point = new Point3d(p);
			// The clone also becomes the hash key, so the caller's point never aliases _p or the
			// key.
			lv = new LinkedVert(new_point);
			_vlist.add(lv);
			// Taken right after add, so it is this vertex's list node; del_vert removes through it
			// and then clears it.
			lv._global = _vlist.getLastListElement();
			_vertex_hash.put(new_point, lv);
		}
		return lv;
	}
	
	/**
	* Gets a vertex from the mesh by its coordinates.
	* @param p position of the vertex in 3d space
	* @return a pointer to the existing vertex if it exists
	* @return null if the vertex does not exist
	*/
	public LinkedVert get_vert(Point3d p)
	{
		return _vertex_hash.get(p);
	}
	
	/**
	* Add an edge. If edge already exists the existing edge will be returned.
	* @param a <b>a</b> LinkedVert A of edge
	* @param b <b>b</b> LinkedVert B of edge
	* @return the new edge, or the existing edge with these vertices
	* @see class LinkedEdge
	*/
	public LinkedEdge add_edge(LinkedVert a, LinkedVert b)
	{
		// Matches an existing edge in either direction; only a new edge gets the direction (a,b).
		LinkedEdge le = find_edge(a, b);
		if (le == null)
		{
			le = new LinkedEdge(a, b);
			_elist.add(le);
			le._global = _elist.getLastListElement();
		}
		return le;
	}
	
	/**
	* Add an triangle face. If face already exists the existing face will be returned.
	* @param a <b>a</b> LinkedVert A of face
	* @param b <b>b</b> LinkedVert B of face
	* @param c <b>c</b> LinkedVert C of face
	* @return the new face, or the existing face with these vertices
	* @see class LinkedTria
	*/
	public LinkedTria add_face(LinkedVert a, LinkedVert b, LinkedVert c)
	{
		// Matches an existing face in any vertex order, so the returned face may be wound
		// differently from (a,b,c).
		LinkedTria lt = find_tria(a, b, c);
		if (lt == null)
		{
			lt = new LinkedTria(a, b, c);
			_flist.add(lt);
			lt._global = _flist.getLastListElement();
			
		}
		return lt;
	}
	
	/**
	* Delete the specified vertex. only works if no faces or
	* edges are connected.
	* @param vert <b>vert</b> Vertex to delete.
	* @return <b>true</b> the point was deleted
	* @return <b>false</b> the point was not deleted
	* @see #del_edge
	* @see #del_face
	*/
	public boolean del_vert(LinkedVert vert)
	{
		boolean success = false;
		if (vert.is_alive())
		{
			if (!vert.is_used())
			{
				_vlist.remove(vert._global);
				vert._global = null;
				_vertex_hash.remove(vert._p);
				success = true;
			}
		}
		else
		{
			// A second delete only reports and returns false.
			System.err.println("ERROR: Trying to delete LinkedVert that was deleted before");
		}
		return success;
	}
	
	/**
	* Delete the specified edge. only works if no faces are
	* connected.
	* @param edge the edge to delete
	* @return <b>true</b> the edge was deleted
	* @return <b>false</b> the edge was not deleted
	* @see #del_vert
	* @see #del_face
	*/
	public boolean del_edge(LinkedEdge edge)
	{
		boolean success = false;
		if (edge.is_alive())
		{
			if (!edge.is_used())
			{
				// The endpoints lose this edge, which may leave them unused and deletable.
				edge._a._ep.remove(edge);
				edge._b._ep.remove(edge);
				_elist.remove(edge._global);
				edge._global = null;
				success = true;
			}
		} else
		{
			System.err.println("ERROR: Trying to delete LinkedEdge that was deleted before");
		}
		return success;
	}
	
	/**
	* Delete the specified face, together with its edges and
	* vertices that are no longer used.
	* @param face the face to delete
	* @see #del_vert
	* @see #del_edge
	*/
	public void del_face(LinkedTria face)
	{
		if (face.is_alive())
		{
			// Detach the face first so the calls below find its edges and vertices unused. Edges
			// go before vertices because an edge keeps its endpoints in use. Edges and vertices
			// shared with other faces stay.
			face._ab._fp.remove(face);
			face._bc._fp.remove(face);
			face._ca._fp.remove(face);
			face._a._fp.remove(face);
			face._b._fp.remove(face);
			face._c._fp.remove(face);
			
			_flist.remove(face._global);
			face._global = null;
			del_edge(face._ab);
			del_edge(face._bc);
			del_edge(face._ca);
			del_vert(face._a);
			del_vert(face._b);
			del_vert(face._c);
		} else
		{
			System.err.println("ERROR: Trying to delete LinkedTria that was deleted before");
		}
	}
	
	/**
	* Does nothing.
	*/
	public void orientate()
	{
	}

	/**
	* Searches for an edge with the specified endpoints. If there is no
	* such edge the function returns NULL.
	* @param a LinkedVert A of edge
	* @param b LinkedVert B of edge
	* @return <b>NULL</b> Edge was not found
	* @return <b>m</b> Pointer to the edge
	* @see class LinkedEdge
	*/
	public LinkedEdge find_edge(LinkedVert a, LinkedVert b)
	{
		// Scans only a's edges, so the cost follows a's degree; either direction matches.
		Iterator<LinkedEdge> lei = a._ep.iterator();
		
		while (lei.hasNext())
		{
			LinkedEdge le = lei.next();
			if (le.equals(a, b))
			{
				return le;
			}
		}
		
		return null;  
	}
	
	/**
	* Searches for an triangle with the specified endpoints. If there is no
	* such triangle the function returns NULL.
	* @param a <b>a</b> LinkedVert A of face
	* @param b <b>b</b> LinkedVert B of face
	* @param c <b>c</b> LinkedVert C of face
	* @return <b>NULL</b> Face was not found
	* @return <b>m</b> Pointer to the face
	* @see class LinkedTria
	*/
	public LinkedTria find_tria(
			LinkedVert a,
			LinkedVert b,
			LinkedVert c)
		{
			// Scans only a's faces; any corner order matches.
			Iterator<LinkedTria> lfi = a._fp.iterator();

			while (lfi.hasNext())
			{
				LinkedTria tria = lfi.next();
				if (tria.equals(a, b, c))
				{
					return tria;
				}
			}

			return null;
		}

	
	/**
	* Calculates the euler poincare characteristics
	* @return <b>EPC</b> of the surface
	*/
	public int calculate_epc()
	{
		// V - E + F, counting isolated vertices and loose edges too. Example: a tetrahedron gives
		// 4 - 6 + 4 = 2.
		return _vlist.size()-_elist.size()+_flist.size();
	}
	
	/**
	* Calculates if the surface is closed. Each edge must have 2 neighbouring faces.
	* @return <b>false</b> The surface is not closed.
	* @return <b>true</b> The surface is closed.
	*/
	public boolean is_closed()
	{
		// An empty surface returns true. An edge with one face, or with three or more, returns
		// false.
		Iterator<LinkedEdge> lei = _elist.iterator();
		while (lei.hasNext())
		{
			LinkedEdge le = lei.next();
			if (le._fp.size() != 2)
			{
				return false;
			}
		}
		return true;
	}
	

	/**
	* Computes the bounding box
	* @param bb_min Min vector of bounding box
	* @param bb_max max vector of the bounding box
	*/
	public void calc_bb(Point3d bb_min, Point3d bb_max)
	{
		// An empty surface leaves both points as passed in.
		if(_vlist.size() == 0)
		{
			return;
		}
		
		Iterator<LinkedVert> lvi =  _vlist.iterator();
		if(lvi.hasNext())
		{
			LinkedVert first = lvi.next();
			bb_min.set(first._p);
			bb_max.set(first._p);
		}
		
		while(lvi.hasNext())
		{
			Point3d p = lvi.next()._p;
			if (bb_min.x > p.x)
			{
				bb_min.x = p.x;
			}
			if (bb_min.y > p.y)
			{
				bb_min.y = p.y;
			}
			if (bb_min.z > p.z)
			{
				bb_min.z = p.z;
			}
			if (bb_max.x < p.x)
			{
				bb_max.x = p.x;
			}
			if (bb_max.y < p.y)
			{
				bb_max.y = p.y;
			}
			if (bb_max.z < p.z)
			{
				bb_max.z = p.z;
			}

		}
	}
	/**
	* Computes the center of mass
	* @return center of mass vector.
	*/
	public Point3d calc_center_of_mass_of_vertices()
	{
		Point3d center = new Point3d();
		Iterator<LinkedVert> lvi = _vlist.iterator();
		while(lvi.hasNext())
		{
			LinkedVert lv = lvi.next();
			center.add(lv._p);
		}
		
		// Plain average of vertex positions, not weighted by area. With no vertices this scales by
		// 1/0, giving non-finite coordinates.
		center.scale(1.0 / _vlist.size());
		
		return center;
	}

	/**
	 * Clears the Surface to be able to start from scratch
	 */
	public void clear() {
		_vlist.clear();
		_flist.clear();
		_elist.clear();
		_vertex_hash.clear();
	}
	
	/**
	 * 
	 * @return Guessed ByteSize of this mesh
	 */
	public long guess_byte_size()
	{
		long esize = 0;
		long fsize = 0;
		long vsize = 0;
		
		final int GUESSED_MPC_SIZE = 4; // guessed size per parent container entry
		
		for(LinkedVert lv : _vlist)
		{
			// One unit when there is no user data, otherwise one per slot.
			vsize += lv._user_data_vec == null ? 1 : lv._user_data_vec.length;
			vsize += 4; // 4 Bytes for _length;
			
			vsize += 12; // 12 Bytes for _p;
			
			vsize += (lv._ep.max_size() + lv._fp.max_size()) * GUESSED_MPC_SIZE;
			
			vsize += 4; // 4 Bytes for _global;
		}
		
		for(LinkedTria lt : _flist)
		{
			fsize += lt._user_data_vec == null ? 1 : lt._user_data_vec.length;
			fsize += 4; // 4 Bytes for _length;
			
			fsize += 24; // 6 * 4 Bytes
			
			fsize += 4; // 4 Bytes for _global;
		}
		
		for(LinkedEdge le : _elist)
		{
			esize += le._user_data_vec == null ? 1 : le._user_data_vec.length;
			esize += 4; // 4 Bytes for _length;
			
			esize += 8; // 2 * 4 Bytes
			esize += le._fp.size() * GUESSED_MPC_SIZE;
			
			esize += 4; // 4 Bytes for _global;
		}
		
		// Prints the vertex, face and edge totals to standard output, then returns their sum.
		System.out.println(vsize);
		System.out.println(fsize);
		System.out.println(esize);
		return vsize+fsize+esize;
	}
}
