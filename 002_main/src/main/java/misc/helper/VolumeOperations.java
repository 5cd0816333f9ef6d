package misc.helper;

import main.ImageStack;
import main.MasterControl;

import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;
import misc.messages.Message;

import threads.VCOperationThread;

/**
 * Some operations applicable on a voxel cube - mostly used in
 * research to create artificial data for filters etc.<br>
 */
public class VolumeOperations {
	// *********** mirror axis
	public final static int MIRROR_X = 0;
	public final static int MIRROR_Y = 1;
	public final static int MIRROR_Z = 2;

	/**
	 * Mirror the current voxel cube around the given axis.
	 * @param mode Has to be MIRROR_X, MIRROR_Y or MIRROR_Z
	 */
	public static void mirror(final int mode) {
		// The work runs on its own thread; mirror returns as soon as it starts, before any voxel
		// has changed.
		final VCOperationThread t = new VCOperationThread(true) {
			public void my_run() {
				final ImageStack is = MasterControl.get_is();
				final RegularGrid3i vc=is.get_voxel_cube();

				set_progress_label("mirroring voxel data");
				int dim_x = is.get_dim_x();
				int dim_y = is.get_dim_y();
				int dim_z = is.get_dim_z();

				if (mode==MIRROR_X) {// mirror around x-axis
					// Swapping only up to half_x keeps each pair from being swapped twice and put
					// back. For dim_x=4, half_x=1 swaps 0<->3 and 1<->2. For dim_x=5, half_x=2
					// swaps 0<->4 and 1<->3, and the middle voxel 2 swaps with itself.
					int half_x = ((dim_x%2)==0)?dim_x/2 -1:dim_x/2;

					set_progress_attributes("mirroring ...",0,dim_z,0);
					for (int z=0;z<dim_z;z++) {
						for (int y=0;y<dim_y;y++) {
							for (int x=0;x<=half_x;x++) {
								final int tmp=vc.get(x, y, z);
								vc.set(x, y, z, vc.get(dim_x-x-1, y, z));
								vc.set(dim_x-x-1, y, z, tmp);
							}
						}
						is.send_message(new Message(ImageStack.M_FILTER3D_STEP,null));
						set_progress_val(z);
					}
				} else if (mode==MIRROR_Y) {// mirror around y-axis
					// Same pair rule as for x: dim_y/2 pairs, with the odd middle row left in
					// place.
					int half_y = ((dim_y%2)==0)?dim_y/2 -1:dim_y/2;

					set_progress_attributes("mirroring ...",0,dim_x,0);
					for (int x=0;x<dim_x;x++) {
						for (int z=0;z<dim_z;z++) {
							for (int y=0;y<=half_y;y++) {
								final int tmp=vc.get(x, y, z);
								vc.set(x, y, z, vc.get(x, dim_y-y-1, z));
								vc.set(x, dim_y-y-1, z, tmp);
							}
						}
						is.send_message(new Message(ImageStack.M_FILTER3D_STEP,null));
						set_progress_val(x);
					}
				} else {// mirror around z-axis
					int half_z = ((dim_z%2)==0)?dim_z/2 -1:dim_z/2;

					set_progress_attributes("mirroring ...",0,dim_x,0);
					for (int x=0;x<dim_x;x++) {
						for (int y=0;y<dim_y;y++) {
							for (int z=0;z<=half_z;z++) {
								final int tmp=vc.get(x, y, z);
								vc.set(x, y, z, vc.get(x, y, dim_z-z-1));
								vc.set(x, y, dim_z-z-1, tmp);
							}
						}
						is.send_message(new Message(ImageStack.M_FILTER3D_STEP,null));
						set_progress_val(x);
					}
				}
			}
		};
		t.start();
	}

	// ********* Create a 3D gaussian filter to smooth the image
	/**
	 * Create a 3D Gaussian filter to smooth the agt image.<br>
	 * The image values are not normalized to 0 before applying the filter so
	 * that the filter operates on the absolute brightness values.
	 * TODO: Implement a version without timed progress bar and create a 
	 * general function to smooth the whole agt image with a 3D gauss filter.
	 * @param n The size of one axis for the filter matrix.
	 * @param sigma The sigma value for the gaussian bell in the filter.
	 */
	public static void compute_gaussian3D(final int n,final double sigma) {
		final VCOperationThread t = new VCOperationThread(true) {
			public void my_run() {
				final ImageStack is = MasterControl.get_is();
				final RegularGrid3i vc=is.get_voxel_cube();

				set_progress_label("gauss3d ...");

				int i,j,k;

				// Compute Gaussian filter kernel
				double[][][] gauss=new double[n][n][n];

				// Kernel centre index. For odd n it is the exact middle, e.g. n=5 gives mid=2.
				int mid=(n-1)/2;

				for (i=0;i<n;i++) {
					for (j=0;j<n;j++) {
						for (k=0;k<n;k++) {
							// The 1/sqrt(sigma) factor cancels in the normalisation below, so only
							// the exponent's shape matters.
							double tmp=-((i-mid)*(i-mid)+(j-mid)*(j-mid)+(k-mid)*(k-mid)) /
							(4.0*sigma);
							gauss[i][j][k] = (1/Math.sqrt(sigma)) * Math.exp(tmp);      
						}
					}
				}

				// Normalize Gaussian kernel

				double sum=0.0;
				for (i=0;i<n;i++) {
					for (j=0;j<n;j++) {
						for (k=0;k<n;k++) {
							sum=sum+gauss[i][j][k]; 
						}
					}
				}

				for (i=0;i<n;i++) {
					for (j=0;j<n;j++) {
						for (k=0;k<n;k++) {
							gauss[i][j][k]=gauss[i][j][k]/sum; 
						}
					}
				}

				// Convolve with gaussian filter
				final int dim_x = vc.get_dim_x();
				final int dim_y = vc.get_dim_y();
				final int dim_z = vc.get_dim_z();

				// Neighbours are read from this copy so that voxels already smoothed in this pass
				// do not feed into later ones.
				final VoxelCube vc_old=new VoxelCube(vc,true);
				double new_value;
				// ****************** N^6 for operation!!
				// Reads reach mid below and n-1-mid above a voxel; for an even n that is one more
				// above, so the margin is n/2.
				int n12 = n/2;

				set_progress_attributes("gauss ...",n12,dim_z-n12-1,n12);
				// Only voxels at least n12 away from every face are filtered, so kernel reads stay
				// inside the cube. Border voxels keep their old values.
				for (int z=n12;z<(dim_z-n12);z++) {
					for (int y=n12;y<(dim_y-n12);y++) {
						for (int x=n12;x<(dim_x-n12);x++) {
							new_value=0.0;
							for (int gz=0;gz<n;gz++) {
								for (int gy=0;gy<n;gy++) {
									for (int gx=0;gx<n;gx++) {
										new_value += gauss[gx][gy][gz] * 
										vc_old.get(x-mid+gx,y-mid+gy,z-mid+gz);
									}
								}
							}
							
							vc.set(x,y,z,(int)Math.round(new_value));
						}
					}
					set_progress_val(z);
					is.send_message(new Message(ImageStack.M_FILTER3D_STEP,null));
				}	}
		};
		t.start();
	}

	// ******* Non-linear anisotropic-Diffusion algorithm    
	private static void calculate_nld_change(
			final RegularGrid3i vc,
			final RegularGrid3i dvdt,
			final double dt,double es, double eds, double ced,
			final int wx, final int wy,final int wz,
			final double dx,final  double dy,final double dz) {
		int x, y, z, xp, xm, yp, ym, zp, zm;
		double txx, txy, txz, tyy, tyz, tzz;
		double iq, diff;
		double giv_x, givm_x, div_x;
		double givp_y, givm_y, div_y;
		double givp_z, givm_z, div_z;

		double cx, cy, cz;
		double cxq, cyq, czq, gradq, inorm;

		double div;

		double v000, vp00, vm00, v0p0, v0m0, v00p, v00m;
		double vpp0, vpm0, vp0p, vp0m, v0pp, v0pm, v0mp, v0mm, vmp0, vmm0, vm0p, vm0m;  
		double g000_x, g000_y, g000_z, gp00_x, gp00_y, gp00_z, gm00_x, gm00_y,
		gm00_z, g0p0_x, g0p0_y, g0p0_z, g0m0_x, g0m0_y, g0m0_z, g00p_x,
		g00p_y, g00p_z, g00m_x, g00m_y, g00m_z;

		double change;


		// At the first and last index the missing neighbour is mirrored to the one on the other
		// side. This needs each dimension to be at least 2, because for a size of 1 xp becomes -1.
		for (z=0; z<wz; z++) {
			if (z < (wz-1)) zp = z+1;
			else zp = z-1;
			if (z > 0) zm = z-1;
			else zm = z+1;
			for (y=0; y<wy; y++) {
				if (y < (wy-1)) yp = y+1;
				else yp = y-1;
				if (y > 0) ym = y-1;
				else ym = y+1;
				for (x=0; x<wx; x++) {
					if (x < (wx-1)) xp = x+1;
					else xp = x-1;
					if (x > 0) xm = x-1;
					else xm = x+1;

					// ************ values needed

					v000 = vc.get(x,y,z);
					vp00 = vc.get(xp,y,z);
					vm00 = vc.get(xm,y,z);
					v0p0 = vc.get(x,yp,z);
					v0m0 = vc.get(x,ym,z);
					v00p = vc.get(x,y,zp);
					v00m = vc.get(x,y,zm);

					// computes the gradient components at (x,y,z)
					g000_x = (vp00-vm00)/(2.0*dx);
					g000_y = (v0p0-v0m0)/(2.0*dy);
					g000_z = (v00p-v00m)/(2.0*dz);

					// creates vector used to compute local structure
					// (normalized if lenght > 0)

					cx = g000_x;
					cy = g000_y;
					cz = g000_z;
					cxq = cx*cx;
					cyq = cy*cy;
					czq = cz*cz;
					gradq = cxq + cyq + czq;

					// now we smooth the image with the tensor (txx, tyy,...)

					diff = eds/(1.0+gradq*es)+(1.0-eds); 

					//if no gradient
					if (gradq <= 1e-40) {
						// Flat region: with gradq near 0, diff equals 1 and the tensor is
						// isotropic. The threshold also keeps 1/gradq finite.
						txx = (diff)*0.5;
						tyy = (diff)*0.5;
						tzz = (diff)*0.5;
						txy = 0.0;
						txz = 0.0;
						tyz = 0.0;
					} else {
						//local smoothing of a region around voxel(x,y,z)

						iq = 1.0 / gradq;
						/* normal of the vector */
						inorm = Math.sqrt(iq);
						/* normal vector */
						cx *= inorm;
						cy *= inorm;
						cz *= inorm;
						/* diffusion equation */
						txx = (1.0 - (cx*cx*(1.0-ced) ) );
						txy = (0.0 - (cx*cy*(1.0-ced) ) );
						txz = (0.0 - (cx*cz*(1.0-ced) ) );
						tyy = (1.0 - (cy*cy*(1.0-ced) ) );
						tyz = (0.0 - (cy*cz*(1.0-ced) ) );
						tzz = (1.0 - (cz*cz*(1.0-ced) ) );  

						txx *= diff;
						txy *= diff;
						txz *= diff;
						tyy *= diff;
						tyz *= diff;
						tzz *= diff;
					}

					// ********** values needed 

					vpp0 = vc.get(xp,yp,z);
					vmp0 = vc.get(xm,yp,z);
					vpm0 = vc.get(xp,ym,z); 
					vmm0 = vc.get(xm,ym,z); 

					v0pp = vc.get(x,yp,zp);
					v0mp = vc.get(x,ym,zp);
					v0pm = vc.get(x,yp,zm);
					v0mm = vc.get(x,ym,zm);

					vp0p = vc.get(xp,y,zp);
					vp0m = vc.get(xp,y,zm);
					vm0p = vc.get(xm,y,zp);
					vm0m = vc.get(xm,y,zm); 


					// ********* difference operators

					// "positive" differences

					gp00_x = (vp00-v000)/dx;


					// Cross derivatives on the face between x and x+1 average the central
					// differences of both voxels.
					gp00_y = (vpp0+v0p0-vpm0-v0m0)/(4.0*dy);
					gp00_z = (vp0p+v00p-vp0m-v00m)/(4.0*dz);

					// "negative" differences

					gm00_x = (vm00-v000)/(-dx);
					gm00_y = (vmp0+v0p0-vmm0-v0m0)/(4.0*dy);
					gm00_z = (vm0p+v00p-vm0m-v00m)/(4.0*dz);

					g0p0_y = (v0p0-v000)/dy;
					g0p0_z = (v0pp+v00p-v0pm-v00m)/(4.0*dz);
					g0p0_x = (vpp0+vp00-vmp0-vm00)/(4.0*dx);

					g0m0_y = (v0m0-v000)/(-dy);
					g0m0_z = (v0mp+v00p-v0mm-v00m)/(4.0*dz);
					g0m0_x = (vpm0+vp00-vmm0-vm00)/(4.0*dx);

					g00p_z = (v00p-v000)/dz;
					g00p_x = (vp0p+vp00-vm0p-vm00)/(4.0*dx);
					g00p_y = (v0pp+v0p0-v0mp-v0m0)/(4.0*dy);

					g00m_z = (v00m-v000)/(-dz);
					g00m_x = (vp0m+vp00-vm0m-vm00)/(4.0*dx);
					g00m_y = (v0pm+v0p0-v0mm-v0m0)/(4.0*dy);	

					// calculates the flux

					// (-g_p00 + g_m00)
					giv_x = txx*gp00_x + txy*gp00_y + txz*gp00_z;
					// note, that givm_x = -giv(x-1,y,z)
					givm_x = txx*gm00_x + txy*gm00_y + txz*gm00_z;  
					// Flux through face x+1/2 minus flux through face x-1/2. givm_x is built from
					// the backward difference (v000-vm00)/dx.
					div_x = (giv_x - givm_x)/dx;

					// (-g_0m0 + g_0p0)
					givp_y = txy*g0p0_x + tyy*g0p0_y + tyz*g0p0_z;
					givm_y = txy*g0m0_x + tyy*g0m0_y + tyz*g0m0_z;
					div_y = (givp_y - givm_y)/dy;

					// (-g_00m + g_00p)
					givp_z = txz*g00p_x + tyz*g00p_y + tzz*g00p_z;
					givm_z = txz*g00m_x + tyz*g00m_y + tzz*g00m_z;
					div_z = (givp_z - givm_z)/dz;

					// ********** anisotropic-diffusion

					div = div_x + div_y + div_z;

					// ********* changes needed
					change = div* dt;

					// *************** set the completed image
					dvdt.set(x,y,z,(int)change);
				}
			}
		}
	}

	/**
	 * Filter the agt voxel cube with a nonlinear anisotropic diffusion approach.<br>
	 * TODO: Documentation of parameters.<br>
	 *
	 * @param n number of iterations
	 */
	public static void compute_nonlinear_diffusion(final int n,final double dt,
			final double es,final double eds,final double ced) {
		final VCOperationThread t = new VCOperationThread(true) {
			public void my_run() {
				final ImageStack is = MasterControl.get_is();
				final RegularGrid3i vc=is.get_voxel_cube();

				final double mins = is.get_min_spacing();
				// Spacing is scaled so the finest axis has step 1. For spacing (0.5, 0.5, 2) this
				// gives d = (1, 1, 4).
				final double d_x = is.get_spacing_x()/mins;
				final double d_y=is.get_spacing_y()/mins;
				final double d_z=is.get_spacing_z()/mins;

				//			 JProgressBar
				set_progress_attributes("anisotropic diffusion ...",0,2*n-1,0);

				final int dim_x = vc.get_dim_x();
				final int dim_y = vc.get_dim_y();
				final int dim_z = vc.get_dim_z();
				final int max_voxel_value = is.get_voxel_value_range();
				
				// The copy only provides the dimensions; every voxel is overwritten by each call
				// to calculate_nld_change.
				final VoxelCube dvdt = new VoxelCube(vc,true);
				
				int new_value;
				
				for (int i=0;i<n;i++) {
					//					 JProgressBar
					calculate_nld_change(vc,dvdt, dt,es,eds,ced,dim_x,dim_y,dim_z,d_x,d_y,d_z);
					// Two progress steps per iteration, which gives the range 0..2n-1.
					set_progress_val(2*i);
					
					for (int z=0;z<dim_z;z++) {
						for (int y=0;y<dim_y;y++) {
							for (int x=0;x<dim_x;x++) {
								// dvdt holds div*dt cast to int, i.e. truncated toward zero, so a
								// change smaller than 1 in magnitude adds nothing.
								new_value = vc.get(x,y,z)+dvdt.get(x,y,z);
								// Results are clamped to [0, max_voxel_value-1].
								if (new_value < 0) new_value=0;
								else if (new_value >= max_voxel_value) new_value=max_voxel_value-1;
								vc.set(x,y,z,new_value);
							}
						}
					}
					//					 JProgressBar
					set_progress_val(2*i+1);
					is.send_message(new Message(ImageStack.M_FILTER3D_STEP,null));
				}
			}
		};
		t.start();
	}

	
	// ************ create a 3D clown for filter tests
	/**
	 * Create a funny 3D clown-fish filter shape. Good for filter tests.
	 */
	public static void compute_clown() {
		final VCOperationThread t = new VCOperationThread(true) {
			public void my_run() {
				final ImageStack is = MasterControl.get_is();
				final RegularGrid3i vc=is.get_voxel_cube();
				
				final int dim_x = vc.get_dim_x();
				final int dim_y = vc.get_dim_y();
				final int dim_z = vc.get_dim_z();

				// Indices are mapped to [-0.4, 0.4) on each axis, independent of the cube size.
				final double sc_x=0.8/dim_x;
				final double sc_y=0.8/dim_y;
				final double sc_z=0.8/dim_z;

				double fx,fy,fz;

				set_progress_attributes("clown ...",0,dim_z-1,0);

				double dx,dy,dz,r1,r2,r3;
				double new_value;
				
				// value_scale maps 2 onto the top value. For a range of 256, 2*127.5 gives 255.
				final double value_scale = 0.5*(is.get_voxel_value_range()-1);
				
				for (int z=0;z<dim_z;z++) {
					fz = sc_z*z-0.4;
					for (int y=0;y<dim_y;y++) {
						fy = sc_y*y-0.4;
						for (int x=0;x<dim_x;x++) {
							fx = sc_x*x-0.4;

							// r1, r2 and r3 are distances to the points (0,0,-0.2), (0,0,0.2) and
							// (0,-0.2,0) in these coordinates.
							dx=fx;dy=fy;dz=fz+0.2;
							r1=Math.sqrt(dx*dx+dy*dy+dz*dz);
							dx=fx;dy=fy;dz=fz-0.2;
							r2=Math.sqrt(dx*dx+dy*dy+dz*dz);
							dx=fx;dy=fy+0.2;dz=fz;
							r3=Math.sqrt(dx*dx+dy*dy+dz*dz);

							new_value = Math.cos(r1*20.0)+Math.cos(r2*30.0)+Math.cos(r3*40.0)-1.0;
							// The sum ranges from -4 to 2 and is clamped to [0,2].
							if (new_value > 2.0) new_value = 2.0;
							else if (new_value < 0.0) new_value = 0.0;

							vc.set(x,y,z,(int)Math.round(new_value*value_scale));
						}
					}
					is.send_message(new Message(ImageStack.M_FILTER3D_STEP,null));
					set_progress_val(z);
				}
			}
		};
		t.start();
	}

}
