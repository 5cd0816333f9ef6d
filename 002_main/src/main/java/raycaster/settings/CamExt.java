/*
 * Holds a camera pose as a uniform-scale rigid transform: a rotation quaternion, a scale and a
 * translation. It also keeps a row-major 3x3 matrix equal to scale times that rotation. Setters
 * keep both forms in step, either by rebuilding the matrix from the quaternion (matFromQuat) or by
 * recovering the quaternion and scale from the matrix (quatFromMat). The setCompose overloads,
 * invert and the look-at methods build poses from other poses or targets. interpolate picks one of
 * three blending schemes by the mode both ends share. Several methods normalize, or temporarily
 * invert, the poses passed to them in place.
 */
package raycaster.settings;

import java.io.Serializable;

import javax.media.j3d.Transform3D;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import misc.Assertions;

import raycaster.keyframes.Interpolatable;

public class CamExt implements Serializable, Cloneable, Interpolatable<CamExt> {

  public static final long serialVersionUID = 31738217837218L;
  
  /**
   * Row-major matrix entries (_rxy is row x, column y) equal to _scale times the rotation of _qr +
   * _qx·i + _qy·j + _qz·k; the defaults give the identity pose with scale 1.
   */
  private double _rxx=1,_rxy,_rxz,_ryx,_ryy=1,_ryz,_rzx,_rzy,_rzz=1,_tx,_ty,_tz,
                 _qr=1,_qx,_qy,_qz,_scale=1;
  private InterpolationMode _interpoaltion_mode=InterpolationMode.SCREW;
  
  public enum InterpolationMode {SCREW,SEPARATE,NON_LIE}
  

  public CamExt() {
  }
  
  /**
   * Transform3D.get fills the rotation and translation and returns the uniform scale; the matrix
   * is then rebuilt from the quaternion rather than copied.
   */
  public CamExt(Transform3D t) {
    Quat4d q=new Quat4d(); 
    Vector3d tr=new Vector3d();
    _scale=t.get(q,tr);
    _tx=tr.x;
    _ty=tr.y;
    _tz=tr.z;
    _qr=q.w;
    _qx=q.x;
    _qy=q.y;
    _qz=q.z;
    matFromQuat();
  }
  
  
  /**
   * Inverse mapping: the matrix is scale·R, so its transpose divided by scale² is R^T/scale, the
   * exact inverse; with scale 2 a doubled point is halved back.
   */
  public double iTransformX(double x,double y,double z) {x-=_tx;y-=_ty;z-=_tz;return (x*_rxx+y*_ryx+z*_rzx)/(_scale*_scale);}
  public double iTransformY(double x,double y,double z) {x-=_tx;y-=_ty;z-=_tz;return (x*_rxy+y*_ryy+z*_rzy)/(_scale*_scale);}
  public double iTransformZ(double x,double y,double z) {x-=_tx;y-=_ty;z-=_tz;return (x*_rxz+y*_ryz+z*_rzz)/(_scale*_scale);}
  /**
   * Forward mapping: one matrix row times (x,y,z), plus the translation.
   */
  public double transformX(double x, double y, double z) { return _tx+x*_rxx+y*_rxy+z*_rxz; }
  public double[] transform(double x,double y,double z) {return new double[] {transformX(x,y,z),transformY(x,y,z),transformZ(x,y,z)};}
  public double[] iTransform(double x,double y,double z) {return new double[] {iTransformX(x,y,z),iTransformY(x,y,z),iTransformZ(x,y,z)};}
  public double transformY(double x, double y, double z) { return _ty+x*_ryx+y*_ryy+z*_ryz;}
  public double transformZ(double x, double y, double z) { return _tz+x*_rzx+y*_rzy+z*_rzz; }
  
  /**
   * Replaces the pose by its inverse in place. Conjugating the quaternion inverts the rotation,
   * and transposing and multiplying by 1/scale² turns scale·R into R^T/scale. The new translation
   * −M⁻¹t must use the already inverted matrix together with the old translation saved in dx, dy,
   * dz.
   */
  public void invert(){
    
    double dx=_tx,dy=_ty,dz=_tz;
    _qx=-_qx;
    _qy=-_qy;
    _qz=-_qz;
    //rotation part
    double t=_rxy;
    _rxy=_ryx; _ryx=t; 
    t=_rxz;
    _rxz=_rzx; _rzx=t;
    t=_rzy;
    _rzy=_ryz; _ryz=t;
    //scale
    double f=1/(_scale*_scale);
    _scale=1/_scale;
    _rxx*=f;_rxy*=f;_rxz*=f;
    _ryx*=f;_ryy*=f;_ryz*=f;
    _rzx*=f;_rzy*=f;_rzz*=f;
    
    double x=dx*_rxx + dy*_rxy + dz*_rxz,
           y=dx*_ryx + dy*_ryy + dz*_ryz,
           z=dx*_rzx + dy*_rzy + dz*_rzz;
    
    this.setTranslate(-x, -y, -z);
    
  }
 
  /**
   * Negating all four components gives the same rotation, so the matrix is left as it is; only the
   * quaternion's hemisphere changes.
   */
  public void flip(){
    _qr=-_qr;
    _qx=-_qx;
    _qy=-_qy;
    _qz=-_qz;
  }
  
  /**
   * True when the 4D dot product is negative, i.e. the two quaternions lie in opposite
   * hemispheres.
   */
  public boolean negativeQuotientQuaternion(CamExt o) {
    if (_qr*o._qr+_qx*o._qx+_qy*o._qy+_qz*o._qz<0d) return true;
    else return false;
  }
  /**
   * Flips this quaternion so that its dot product with o is not negative.
   */
  public void flip(CamExt o) {
    if (this.negativeQuotientQuaternion(o))
      flip();
  }
  
  /**
   * Rotation becomes a's quaternion times the given one, applied on a's local side, with a's scale
   * and translation. The scale is read first and reapplied after setQuat, because setQuat resets
   * _scale to 1.
   */
  public void setCompose(CamExt a,double qr,double qx,double qy,double qz) {
    double s=a._scale;
    setQuat(a._qr*qr-a._qx*qx-a._qy*qy-a._qz*qz
		   ,a._qr*qx+a._qx*qr+a._qy*qz-a._qz*qy
		   ,a._qr*qy+a._qy*qr+a._qz*qx-a._qx*qz
		   ,a._qr*qz+a._qz*qr+a._qx*qy-a._qy*qx
		   );
       
    setScale(s);
    setTranslate(a._tx, a._ty, a._tz);
  }
  
  /**
   * Translation becomes a applied to the point (tx,ty,tz); this pose's rotation and scale stay.
   * The arguments are all evaluated before assignment, so a may be this.
   */
  public void setCompose(CamExt a,double tx,double ty,double tz) {
    setTranslate(
                  a._tx+tx*a._rxx+ty*a._rxy+tz*a._rxz
                 ,a._ty+tx*a._ryx+ty*a._ryy+tz*a._ryz
                 ,a._tz+tx*a._rzx+ty*a._rzy+tz*a._rzz
                 );
  }
  
  /**
   * Translation becomes a's translation plus the unrotated offset; rotation and scale stay.
   */
  public void setCompose(double tx,double ty,double tz,CamExt a) {
    setTranslate(
      a._tx+tx,
      a._ty+ty,
      a._tz+tz
    );
  }
  /**
   * Result maps p to Q(b(p)) with b's scale. It is computed as (b⁻¹·conj(q))⁻¹, so b is inverted
   * and later restored. When b is this, the final invert alone yields the result.
   */
  public void setCompose(double qr,double qx,double qy,double qz,CamExt b) {
    b.invert();
    setCompose(b, qr, -qx, -qy, -qz); 
    if (b!=this) b.invert();
    invert();
  }
  
  public void setCompose(CamExt a,CamExt b) {
    // Writing into a while still reading it would corrupt the product, so a∘b is built as
    // (b⁻¹∘a⁻¹)⁻¹ with this as the second argument. b is inverted back afterwards, and both
    // arguments being this is rejected.
    if (a==this) {
      if (b==this) throw new IllegalArgumentException();
      else {
        a.invert(); b.invert();
        setCompose(b, a);
        b.invert(); invert();
      }
    } else {
      // Read before setQuat resets the scale; b may be this here because its translation is only
      // overwritten on the last line.
      double s=a._scale*b._scale;
      setQuat(
               a._qr*b._qr - a._qx*b._qx - a._qy*b._qy - a._qz*b._qz
              ,a._qr*b._qx + a._qx*b._qr + a._qy*b._qz - a._qz*b._qy
              ,a._qr*b._qy + a._qy*b._qr + a._qz*b._qx - a._qx*b._qz
              ,a._qr*b._qz + a._qz*b._qr + a._qx*b._qy - a._qy*b._qx
             );     
      setScale(s);
      setTranslate(a.transformX(b._tx, b._ty, b._tz), a.transformY(b._tx, b._ty, b._tz), a.transformZ(b._tx, b._ty, b._tz));
    }
  }
  
  /**
   * Arguments are two matrix columns, (xx,yx,zx) and (xy,yy,zy). The result has determinant 1, so
   * quatFromMat sets scale to 1. A zero first column, or a second column parallel to it, gives
   * non-finite entries.
   */
  public void setMatrix(double xx,double xy,double yx,double yy,double zx,double zy) {
    // Gram-Schmidt on the first two columns, third column as their cross product
    double l=1/Math.sqrt(xx*xx+yx*yx+zx*zx);
    _rxx=xx*l;
    _ryx=yx*l;
    _rzx=zx*l;
    
    double s=_rxx*xy+_ryx*yy+_rzx*zy;
    xy-=s*_rxx;
    yy-=s*_ryx;
    zy-=s*_rzx;
    l=1/Math.sqrt(xy*xy+yy*yy+zy*zy);
    _rxy=xy*l;
    _ryy=yy*l;
    _rzy=zy*l;
    // Third column is column0 × column1, which keeps the frame right-handed.
    _rzz=_rxx*_ryy-_ryx*_rxy;
    _rxz=_ryx*_rzy-_rzx*_ryy;
    _ryz=_rzx*_rxy-_rxx*_rzy;
    this.quatFromMat();
  }
  
  public void setTranslate(double x, double y, double z){
    _tx=x;
    _ty=y;
    _tz=z;
  }
  
  /**
   * Rescales the matrix by the ratio of new to old scale; for example, going from 1.5 to 3
   * multiplies every entry by 2. The old scale must be non-zero.
   */
  public void setScale(double s) {
    double factor=s/_scale;
    scaleMatrix(factor);
    _scale=s;
  }

  /**
   * Half-angle axis-angle form: ang=π about (0,0,1) gives (0,0,0,1), a half turn about z. No
   * normalization is done, so a non-unit axis changes the effective angle; setQuat resets scale to
   * 1.
   */
  public void setRotation(double ax,double ay,double az,double ang){
    double c=Math.cos(ang*.5);
    double s=Math.sin(ang*.5);
    setQuat(c,s*ax,s*ay,s*az);
  }
  
  /**
   * The quaternion need not be unit, since matFromQuat divides by its squared norm; the scale
   * always becomes 1.
   */
  public void setQuat(double ir,double ix,double iy,double iz){
    _qr=ir; _qx=ix; _qy=iy; _qz=iz;
    _scale=1d;
    matFromQuat();
  }
  
  /**
   * Unit-quaternion-to-matrix formula with each 2·q·q term divided by |q|², then multiplied by
   * _scale.
   */
  private void matFromQuat(){
    double renorm=1/sqrSum(_qr,_qx,_qy,_qz);
    _rxx=1-renorm*2d*(_qy*_qy+_qz*_qz);
    _rxy=renorm*2d*(_qx*_qy-_qr*_qz);
    _rxz=renorm*2d*(_qx*_qz+_qy*_qr);

    _ryx=renorm*2d*(_qx*_qy+_qr*_qz);
    _ryy=1-renorm*2d*(_qx*_qx+_qz*_qz);
    _ryz=renorm*2d*(_qy*_qz-_qr*_qx);

    _rzx=renorm*2d*(_qx*_qz-_qy*_qr);
    _rzy=renorm*2d*(_qx*_qr+_qz*_qy);
    _rzz=1-renorm*2d*(_qx*_qx+_qy*_qy);
    scaleMatrix(_scale);
  }

  
  private void scaleMatrix(double factor) {
    _rxx*=factor;
    _rxy*=factor;
    _rxz*=factor;
    _ryx*=factor;
    _ryy*=factor;
    _ryz*=factor;
    _rzx*=factor;
    _rzy*=factor;
    _rzz*=factor;
  }
  
  /**
   * Scale is the cube root of the determinant (scale³ for scale·R) and is divided out first. The
   * square root is taken on the largest diagonal entry to keep r away from zero: a half turn about
   * x has diagonal (1,−1,−1), so r=2 and q=(0,1,0,0). The finally block restores the scale even if
   * the last branch throws.
   */
  private void quatFromMat(){
    //extract scale
    double det =matrixDeterminant();
    _scale=Math.cbrt(det);
    scaleMatrix(1/_scale);
    try {
      if (_rxx>=_ryy && _rxx>=_rzz && 1d+_rxx-_ryy-_rzz>0) {
        // Column 0:
        double r = Math.sqrt(1d + _rxx - _ryy - _rzz);
        double s = 0.5d / r;
        _qr = (_rzy - _ryz) * s;
        _qx = 0.5d * r;
        _qy = (_rxy + _ryx) * s;
        _qz = (_rzx + _rxz) * s;
      } else if (_ryy>_rxx && _ryy>=_rzz) {
        // Column 1: 
        double r = Math.sqrt(1d + _ryy - _rzz - _rxx);
        double s = 0.5d / r;
        _qr = (_rxz - _rzx) * s;
        _qy = 0.5d * r;
        _qz = (_ryz + _rzy) * s;
        _qx = (_rxy + _ryx) * s;
      } else if (_rzz>_rxx && _rzz>_ryy) {
        // Column 2:
        double r = Math.sqrt(1d + _rzz - _rxx - _ryy);
        double s = 0.5d / r;
        _qr = (_ryx - _rxy) * s;
        _qz = 0.5d * r;
        _qx = (_rzx + _rxz) * s;
        _qy = (_ryz + _rzy) * s;
      } else {
        // Ties between largest entries are taken by the branches above, so only the identity
        // reaches this branch; its equal diagonals are mapped to the identity quaternion.
        if (_rxx!=_rzz || _rzz!=_ryy) throw new IllegalStateException();
        _qr=1d; _qy=0;_qx=0;_qz=0;
      }
    } finally {
      scaleMatrix(_scale);
    }
    normalizeQuat();
  }
  

  /**
   * Determinant by the rule of Sarrus.
   */
  private double matrixDeterminant(){
    return
            _rxx*_ryy*_rzz
            + _rxy*_ryz*_rzx
            + _rxz*_ryx*_rzy
            - _rxz*_ryy*_rzx
            - _rxx*_ryz*_rzy
            - _rxy*_ryx*_rzz;
  }
  /**
   * Divides by the 4D length; an all-zero quaternion yields NaN components.
   */
  public void normalizeQuat(){
    double ql=1/Math.sqrt(sqrSum(_qr,_qx,_qy,_qz));
    _qr*=ql;
    _qx*=ql; 
    _qy*=ql; 
    _qz*=ql;
  }
  
  private static double sqrSum(double ir,double ix,double iy,double iz){
    return ir*ir+ix*ix+iy*iy+iz*iz;
  }
  /**
   * Prints the normalized quaternion and the translation; scale is not shown.
   */
  public String toString() {
    StringBuilder r=new StringBuilder();
    
     double renorm=1/Math.sqrt(sqrSum(_qr,_qx,_qy,_qz));
    r.append(_qr*renorm).append(" + ")
     .append(_qx*renorm).append("\u00b7i + ")
     .append(_qy*renorm).append("\u00b7j + ")
     .append(_qz*renorm).append("\u00b7k");
    r.append("   (") .append(_tx)
     .append(" | ")  .append(_ty)
     .append(" | ")  .append(_tz)
     .append(")");
    return r.toString();
    
  }

  /**
   * Every field is a primitive or an enum constant, so the field copy changes independently of the
   * original.
   */
  @Override
  public CamExt clone() {
    try {
      return (CamExt) super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Aims local z from the position at the target. setMatrix gets the direction and the current y
   * column. After cycling, x is that y column made perpendicular to the direction, y = z×x, and z
   * is the direction. Scale ends at 1.
   */
  public void setLookAt_Mat(double x,double y,double z) {
    //dropping the y/lookup requirement
    x-=_tx; y-=_ty; z-=_tz;
    setMatrix(x, _rxy, y, _ryy, z, _rzy);
    
    double t; // cycle the columns of each row
    t=_rxx;
    _rxx=_rxy;
    _rxy=_rxz;
    _rxz=t;
    t=_ryx;
    _ryx=_ryy;
    _ryy=_ryz;
    _ryz=t;
    t=_rzx;
    _rzx=_rzy;
    _rzy=_rzz;
    _rzz=t;
    
    quatFromMat();
  }

  /**
   * setMatrix gets up, then the direction d. After cycling, x = up×d', y = up exactly, and z = d',
   * where d' is d minus its up component. So the target lies on local z only when its offset is
   * perpendicular to up.
   */
  public void setLookAt_Mat(double x,double y,double z,double upx, double upy, double upz) {
    x-=_tx; y-=_ty; z-=_tz;
    setMatrix(upx, x, upy, y, upz, z);
    double t;
    t=_rxz;
    _rxz=_rxy;
    _rxy=_rxx;
    _rxx=t;
    t=_ryz;
    _ryz=_ryy;
    _ryy=_ryx;
    _ryx=t;
    t=_rzz;
    _rzz=_rzy;
    _rzy=_rzx;
    _rzx=t;
    
    quatFromMat();
  }
  /**
   * Aims z at the target with the shortest turn, then rolls about z so the position-relative up
   * vector projects onto local +y.
   */
  public void setLookAt(double x,double y,double z,double upx, double upy, double upz) {
    setLookAt(x, y, z);
    setLookUp(
      _tx+upx,
      _ty+upy,
      _tz+upz
    );
  }
  /**
   * Rolls about local z so the point's xy projection lies on +y, by right-multiplying with
   * (ny+|n|,0,0,−nx), the unnormalized half-angle form. For example, n=(1,0) gives (1,0,0,−1), a
   * −90° turn carrying +y to +x. With nx=0, −y needs the half turn q·k, while +y or the origin
   * returns early and keeps the scale.
   */
  public void setLookUp(double x,double y,double z) {
    double nx=iTransformX(x, y, z),ny=iTransformY(x, y, z);
    if (nx==0) {
      if (ny<0) setQuat(-_qz, _qy, -_qx, _qr);
      return;
    }
    double r=(ny+Math.sqrt(nx*nx+ny*ny));
    setQuat(_qr*r+_qz*nx, _qx*r-_qy*nx, _qy*r+_qx*nx, _qz*r-_qr*nx);
  }
  /**
   * Shortest turn from local +z to n: right-multiplies by (|n|+nz, −ny, nx, 0), the unnormalized
   * half-angle rotation about z×n. rr is zero when n lies on local −z, e.g. n=(0,0,−2), so q·j
   * scaled by |n| is used instead.
   */
  public void setLookAt(double x,double y,double z) {
    double nz=iTransformZ(x, y, z),nx=iTransformX(x, y, z),ny=iTransformY(x, y, z);
    double len=Math.sqrt(nx*nx+ny*ny+nz*nz);
    double rr=(nz+len);
    if (rr==0) 
      //the degenerate case where the target lies straight behind
      setQuat(-_qy*len, -_qz*len, _qr*len, _qx*len);
    else
      setQuat(_qr*rr-_qy*nx+_qx*ny, _qx*rr-_qz*nx-_qr*ny, _qy*rr+_qr*nx-_qz*ny, _qz*rr+_qx*nx+_qy*ny);
  }
  
  //it seems that screw_interpolated is better for transitions from x*360 deg roll
  public void set_screw_interpolated(CamExt a,CamExt b,double alpha) {
    // Finds the relative pose a⁻¹b and splits its translation into parts along and across the
    // rotation axis. The across part moves on a screw arc about that axis. Scale is interpolated
    // geometrically: 1 and 4 at alpha 0.5 give 2. b's quaternion is normalized in place.
    setAll(a);b.normalizeQuat();
    
  // now, the translation part: this is slightly painful
  double maxLin=0.00000001,minCurv=0.000001,iwis,iwic,rowis,rowic,harowissq,harowis,harowi,haiwi,haiwis,haiwic,la,ila,ilb,ilc,lina,ilina,naa,linahaiwis,ren2,ren1,ax,ay,az,bx,by,bz,sideshift,sideshiftsq,cx,cy,cz,itrowil,sca,pb,pc,tiwic,tiwis,trowic,trowis;

    //now: q at b, a at 1, p at t. get q relatively to a:
    invert();
    // this holds a⁻¹ here, so setCompose takes its a==this path and leaves the relative pose
    // a⁻¹∘b.
    setCompose(this, b);
    
    harowissq=_qx*_qx + _qy*_qy + _qz*_qz;
    if (harowissq <=maxLin) {
      // practically, pure translation, but as we have the (0,0,0) weird discontinuity, do it separately. not really required tho.
      _tx*=alpha;
      _ty*=alpha;
      _tz*=alpha;
    } else{
      // the curious case
      //originally, WRT: c=|p|=har/sin(har)

      harowis=Math.sqrt(harowissq);
      // Half of the relative angle, within (0,π) since the sine part is positive; alpha scales it,
      // so alpha=0.5 gives half the turn.
      harowi=Math.atan2(harowis,_qr);

      haiwi=alpha*harowi;     
      // now we have mostly scalars for our orthonormal system abc.
      haiwic=Math.cos(haiwi);
      haiwis=Math.sin(haiwi);

      // Full angles, twice the half-angles, drive the circular arc of the cross-axis translation.
      iwic=Math.cos(haiwi*2d);
      iwis=Math.sin(haiwi*2d);

      rowic=Math.cos(harowi*2d);
      rowis=Math.sin(harowi*2d);

      // build our orthonormal system: a along rotation vector
      ren1=1/harowis;
      ax=_qx*ren1;
      ay=_qy*ren1;
      az=_qz*ren1;

      //quaternion part of the interpolation. also, b/c are affected by rotation only
      if (harowissq>=minCurv) {
        this._qr=haiwic;
        this._qx=ax*haiwis;
        this._qy=ay*haiwis;
        this._qz=az*haiwis;
      } else {
        // b/w maxLin..minCurv, do a sort of linear interpolation... big alleged oops, causes gratuitous roll, computing it at alpha=1 to a static p=(0,0,1)...
        lina=(harowissq-maxLin)/(minCurv-maxLin);
        ilina=1-lina;
        naa=ilina*alpha;
        linahaiwis=lina*haiwis;
        this._qr=lina*haiwic + naa*(_qr);
        this._qx=ax*linahaiwis + naa*(_qx);
        this._qy=ay*linahaiwis + naa*(_qy);
        this._qz=az*linahaiwis + naa*(_qz);
      }

      // la is the along-axis part; b becomes the unit perpendicular remainder and c = a×b
      // completes a right-handed frame.
      la=ax*_tx + ay*_ty + az*_tz;
      bx=_tx-la*ax;
      by=_ty-la*ay;
      bz=_tz-la*az;
      sideshiftsq=bx*bx + by*by + bz*bz;
      if (sideshiftsq==0d) {
        // parallel
        _tx=alpha*_tx;
        _ty=alpha*_ty;
        _tz=alpha*_tz;

      } else {
        sideshift=Math.sqrt(sideshiftsq);
        ren2=1d/sideshift;
        bx=bx*ren2;
        by=by*ren2;
        bz=bz*ren2;
        cx=ay*bz-az*by;
        cy=az*bx-ax*bz;
        cz=ax*by-ay*bx;
        
        // pb + i·pc = sideshift·(e^{iαθ}−1)/(e^{iθ}−1), with θ the full angle, computed via the
        // conjugate over |e^{iθ}−1|². θ lies in (0,2π), so the divisor is non-zero. At alpha=1,
        // pb=sideshift and pc=0; at alpha=0 both are 0.
        tiwic=iwic-1d;
        tiwis=iwis;
        trowic=rowic-1d;
        trowis=rowis;
        itrowil=1/(trowic*trowic+trowis*trowis);
        sca=sideshift*itrowil;
        pb=sca*(trowic*tiwic-(-1d)*trowis*tiwis);
        pc=sca*((-1d)*trowis*tiwic+trowic*tiwis);
        // The along-axis part moves linearly with alpha.
        ila=la*alpha;
        ilb=pb;
        ilc=pc;
        if (harowissq>=minCurv) {
          _tx=ila*ax + ilb*bx + ilc*cx;
          _ty=ila*ay + ilb*by + ilc*cy;
          _tz=ila*az + ilb*bz + ilc*cz;
        }else {
          lina=(harowissq-maxLin)/(minCurv-maxLin);
          ilina=1-lina; 
          naa=ilina*alpha;
          _tx=lina*(ila*ax + ilb*bx + ilc*cx) + (naa)*(_tx);
          _ty=lina*(ila*ay + ilb*by + ilc*cy) + (naa)*(_ty);
          _tz=lina*(ila*az + ilb*bz + ilc*cz) + (naa)*(_tz);
        }

      } //parallel at alpha
    } // harowis at maxlin
    // that was rel(t), now take abs(t)
    setCompose(a, this);
    // now, the scale part: just lerp in logspace
    setScale(Math.exp(alpha*Math.log(b._scale) + (1-alpha)*Math.log(a._scale)));
  }
  
  /**
   * Uses the same relative-rotation blend as the screw version, but lerps the translation: tx 0
   * and 8 at alpha 0.25 give 2. That lerp overwrites the translation produced by setCompose(a,
   * this). Scale is geometric, and b is normalized in place.
   */
  public void set_separate_interpolated(CamExt a,CamExt b,double alpha) {
    //the translation only part
    double ialpha=1-alpha;
    double new_tx=ialpha*a._tx+alpha*b._tx;
    double new_ty=ialpha*a._ty+alpha*b._ty;
    double new_tz=ialpha*a._tz+alpha*b._tz;
    //the rotation only part: can't really factor lerping out from set_screw_interpolated as translations are coupled with maxlin/minCurv.
    // for simplicity, lerp tx/ty/tz at first, then add rotation on top. so some constants are precomputed.
  double maxLin=0.00000001,minCurv=0.000001,harowissq,harowis,harowi,haiwi,haiwis,haiwic,lina,ilina,naa,linahaiwis,ren1,ax,ay,az;

    //now: q at b, a at 1, p at t. get q relatively to a:
    setAll(a);b.normalizeQuat();
    invert();
    setCompose(this, b);
    
    harowissq=_qx*_qx + _qy*_qy + _qz*_qz;
    // practically pure translation leaves the relative rotation as it is
    if (!(harowissq <=maxLin)) {
      // the curious case
      //originally, WRT: c=|p|=har/sin(har)

      harowis=Math.sqrt(harowissq);
      harowi=Math.atan2(harowis,_qr);

      haiwi=alpha*harowi;     
      haiwic=Math.cos(haiwi);
      haiwis=Math.sin(haiwi);

      // build our orthonormal system: a along rotation vector
      ren1=1/harowis;
      ax=_qx*ren1;
      ay=_qy*ren1;
      az=_qz*ren1;

      //quaternion part of the interpolation
      if (harowissq>=minCurv) {
        this._qr=haiwic;
        this._qx=ax*haiwis;
        this._qy=ay*haiwis;
        this._qz=az*haiwis;
      } else {
        // b/w maxLin..minCurv, do a sort of linear interpolation... big alleged oops, causes gratuitous roll, computing it at alpha=1 to a static p=(0,0,1)...
        lina=(harowissq-maxLin)/(minCurv-maxLin);
        ilina=1-lina;
        naa=ilina*alpha;
        linahaiwis=lina*haiwis;
        this._qr=lina*haiwic + naa*(_qr);
        this._qx=ax*linahaiwis + naa*(_qx);
        this._qy=ay*linahaiwis + naa*(_qy);
        this._qz=az*linahaiwis + naa*(_qz);
      }
    } // harowis at maxlin
    // that was rel(t), now take abs(t)
    setCompose(a, this);
    _tx=new_tx;    _ty=new_ty;    _tz=new_tz;
    // now, the scale part: just lerp in logspace
    setScale(Math.exp(alpha*Math.log(b._scale) + (1-alpha)*Math.log(a._scale)));
  }
  
  /**
   * Normalizes both inputs in place, then lerps translation and quaternion components. A negative
   * dot product puts b in the far hemisphere, so alpha is negated and the blend uses −b: alpha
   * 0.25 gives 0.75a − 0.25b.
   */
  public void set_non_lie_interpolated(CamExt a,CamExt b, double alpha) {
    
    double ialpha=1-alpha;
    
    //first, flip to closer quaternion
    a.normalizeQuat(); b.normalizeQuat();
    double quawic=a._qr*b._qr + a._qx*b._qx + a._qy*b._qy + a._qz*b._qz;
    
    _tx=alpha*b._tx + ialpha*a._tx;
    _ty=alpha*b._ty + ialpha*a._ty;
    _tz=alpha*b._tz + ialpha*a._tz;
    
    if (quawic<0) alpha=-alpha; //flip    
    _qr=alpha*b._qr + ialpha*a._qr;
    _qx=alpha*b._qx + ialpha*a._qx;
    _qy=alpha*b._qy + ialpha*a._qy;
    _qz=alpha*b._qz + ialpha*a._qz;
    
    // ialpha still holds 1 minus the original alpha, so the scale weights ignore the flip.
    _scale=Math.exp((1-ialpha)*Math.log(b._scale) + ialpha*Math.log(a._scale));
    matFromQuat();
    normalizeQuat();
  }
  
  /**
   * Copies every field, then rebuilds the matrix before normalizing; the order does not matter
   * because matFromQuat divides by the norm.
   */
  public void setAll(CamExt a) {
    _tx=a._tx;
    _ty=a._ty;
    _tz=a._tz;
    _qr=a._qr;
    _qx=a._qx;
    _qy=a._qy;
    _qz=a._qz;
    _scale=a._scale;
    _interpoaltion_mode=a._interpoaltion_mode;
    matFromQuat();
    normalizeQuat();
  }

  /**
   * Returns a new pose going from this toward other. Depending on the mode, other's quaternion,
   * and for NON_LIE this one too, is normalized in place.
   */
  @Override
  public CamExt interpolate(CamExt other, double alpha) {
    if (other._interpoaltion_mode!=_interpoaltion_mode) throw new IllegalArgumentException("Interpolation mode mismatch");
    CamExt ret=new CamExt();
    ret._interpoaltion_mode=_interpoaltion_mode;
    switch (_interpoaltion_mode) {
      case SCREW:
        ret.set_screw_interpolated(this, other, alpha);
        break;
      case  SEPARATE:
        ret.set_separate_interpolated(this, other, alpha);
        break;
      case NON_LIE:
        ret.set_non_lie_interpolated(this, other, alpha);
        break;
      default:
        throw new Assertions.ShouldNotReachHereException();
    }
    return ret;
  }
  
  public Transform3D toTransform3D() {
    // Quat4d takes x, y, z, w, so the real part goes last.
    Quat4d q=new Quat4d(_qx,_qy,_qz,_qr);
    Vector3d tr=new Vector3d(_tx,_ty,_tz);
    Transform3D t=new Transform3D(q,tr,_scale);
    return t;
  }

  public InterpolationMode get_interpoaltion_mode() {
    return _interpoaltion_mode;
  }

  /**
   * Rejects null so interpolate's switch is not given a null mode from here.
   */
  public void set_interpoaltion_mode(InterpolationMode interpoaltion_mode) {
    if (interpoaltion_mode==null) throw new NullPointerException();
    this._interpoaltion_mode = interpoaltion_mode;
  }
}
