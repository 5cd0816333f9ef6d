/*
 * Describes one complete render: image size, sampling rate, ray termination, thread count, octree
 * use, background, the segment, lighting and filter settings, and the light, view and world
 * transforms. It is also a keyframe on a NURBS curve, carrying a parameter t, a multiplicity and a
 * weight. The light, view and rotate transforms are stored as CamExt so interpolate can blend
 * them, and their getters convert back to Transform3D. Before blending,
 * flip_quaternions_if_necssary and set_interpolation_mode adjust the three CamExt transforms.
 */
package raycaster.settings;

import java.awt.Color;

import javax.media.j3d.Transform3D;

import raycaster.keyframes.EditableNurbsPoint;

/** 
 * class for rendersettings.
 * renderinformation like number of slices etc. is stored in a renderinfo object.
 */
public final class RenderSettings implements EditableNurbsPoint<RenderSettings>{
	/**
	 * Copies only the quality parameters. The filter settings become shared by reference, segment
	 * settings are delegated, and both objects need non-null segment settings.
	 */
	public void take_quality_settings(RenderSettings other){
		_sampling_rate=other._sampling_rate;
		_filter_settings=other._filter_settings;
		_ray_termination=other._ray_termination;
		_segment_settings.take_quality_settings(other._segment_settings);
	}
	private SegmentSettings _segment_settings;
	private LightingSettings _lighting_settings;
	private FilterSettings _filter_settings;
	private int _width = 512;
	private int _height = 512;
	private float _sampling_rate = 1.0f;
	private float _ray_termination= 0.005f;
	private int _thread_count = 4;
	private boolean _use_octree=true;
	private Color _background_color=new Color(0,0,0);
	private boolean _use_transparency=false;
	private CamExt _light_transform=new CamExt();
	private CamExt _view_transform=new CamExt();
	private CamExt _rotate_and_move_transform= new CamExt();
	/**
	 * Kept as a plain Transform3D: the setter copies into it, and the getter returns the live
	 * object.
	 */
	private Transform3D _scale_and_move_transform= new Transform3D();
	
	private RenderInfo _render_info;
	/**
	 * Each instance gets its own temporary settings, so interpolate's results start with fresh
	 * ones.
	 */
	private final TmpRenderSettings _tmp_settings;
	public RenderSettings(){
		_tmp_settings=new TmpRenderSettings();
	}	
	
	public SegmentSettings get_segment_settings() {
		return _segment_settings;
	}
	public void set_segment_settings(SegmentSettings segmentSettings) {
		_segment_settings = segmentSettings;
	}
	public LightingSettings get_lighting_settings() {
		return _lighting_settings;
	}
	public void set_lighting_settings(LightingSettings lightingSettings) {
		_lighting_settings = lightingSettings;
	}
	public int get_width() {
		return _width;
	}
	public void set_width(int width) {
		_width = width;
	}
	public int get_height() {
		return _height;
	}
	public void set_height(int height) {
		_height = height;
	}
	public float get_sampling_rate() {
		return _sampling_rate;
	}
	public void set_sampling_rate(float samplingRate) {
		_sampling_rate = samplingRate;
	}
	public int get_thread_count() {
		return _thread_count;
	}
	public void set_thread_count(int threadCount) {
		_thread_count = threadCount;
	}
	public boolean is_use_octree() {
		return _use_octree;
	}
	public void set_use_octree(boolean useOctree) {
		_use_octree = useOctree;
	}
	public Color get_background_color() {
		return _background_color;
	}
	public void set_background_color(Color backgroundColor) {
		_background_color = backgroundColor;
	}
	public boolean is_use_transparency() {
		return _use_transparency;
	}
	public void set_use_transparency(boolean useTransparency) {
		_use_transparency = useTransparency;
	}
	public Transform3D get_light_transform() {
		return _light_transform.toTransform3D();
	}
	public void set_light_transform(Transform3D lightTransform) {
		_light_transform = new CamExt(lightTransform);
	}
	public Transform3D get_view_transform() {
		return _view_transform.toTransform3D();
	}
	public void set_view_transform(Transform3D viewTransform) {
		_view_transform= new CamExt(viewTransform);
	}
	public Transform3D get_world_transform() {
		// With Transform3D.mul(a,b) giving a·b, points pass through scale-and-move first and then
		// rotate-and-move.
		Transform3D b=new Transform3D();
		b.mul(get_rotate_and_move_transform(), get_scale_and_move_transform());
		return b;
	}
	public void set_rotate_and_move_transform(Transform3D rotateTransform) {
		_rotate_and_move_transform =new CamExt(rotateTransform);
	}
	public void set_scale_and_move_transform(Transform3D sam) {
		// Transform3D.set copies the values, so later changes to sam do not reach this object.
		_scale_and_move_transform.set(sam);
	}
	public Transform3D get_rotate_and_move_transform() {
		return _rotate_and_move_transform.toTransform3D();
	}
	public Transform3D get_scale_and_move_transform() {
		return _scale_and_move_transform;
	}
	public TmpRenderSettings get_tmp_settings() {
		return _tmp_settings;
	}
	public float get_ray_termination() {
		return _ray_termination;
	}
	public void set_ray_termination(float rayTermination) {
		_ray_termination = rayTermination;
	}
	
	public RenderInfo get_render_info() {
		return _render_info;
	}
	public void set_render_info(RenderInfo renderInfo) {
		_render_info = renderInfo;
	}

	public FilterSettings get_filter_settings() {
		return _filter_settings;
	}

	public void set_filter_settings(FilterSettings filter_settings) {
		_filter_settings = filter_settings;
	}

	/**
	 * New keyframes start at t=0 with multiplicity 1 and weight 1.
	 */
	private double _t=0;
	@Override
	public void set_t(double t){
		_t=t;
	}

	private int _multiplicity=1;
	@Override
	public void set_multiplicity(int mu) {
		_multiplicity=mu;
	}

	@Override
	public double get_t() {
		return _t;
	}

	@Override
	public int get_multiplicity() {
		return _multiplicity;
	}

	@Override
	public RenderSettings interpolate(RenderSettings other, double gamma) {
		//normalize gamma
		double newWeight=(1-gamma)*_weight+gamma*other._weight;
		final float alpha=(float)(other._weight*gamma/newWeight);

		final float ialpha=1f-alpha;
		RenderSettings ret=new RenderSettings();
		ret._weight=newWeight;
		// t is blended with the corrected alpha, not the raw gamma.
		ret._t=(1f-alpha)* _t+alpha*other._t;
		// Both endpoints need non-null segment and lighting settings.
		ret._segment_settings=_segment_settings.interpolate(other._segment_settings,alpha);
		ret._lighting_settings=_lighting_settings.interpolate(other._lighting_settings,alpha);
		ret._filter_settings= (alpha<0.5)?_filter_settings:other._filter_settings;
		// Example: widths 500 and 512 at alpha 0.5 give round(506.0)=506.
		ret._width=Math.round(ialpha*_width + alpha*other._width);
		ret._height= Math.round(ialpha *_height+ alpha*other._height);
		ret._sampling_rate=ialpha*_sampling_rate + alpha*other._sampling_rate;
		ret._ray_termination=ialpha*_ray_termination+alpha*other._ray_termination;
		ret._thread_count = Math.round(ialpha* _thread_count + alpha*other._thread_count);
		ret._use_octree= (alpha<0.5)? _use_octree : other._use_octree;
		Color tbg=_background_color;
		Color obg=other._background_color;
		// The int cast truncates, so channels 0 and 255 at alpha 0.5 give 127.
		ret._background_color=new Color(
				(int)(ialpha*tbg.getRed()+alpha*obg.getRed()),
				(int)(ialpha*tbg.getGreen()+alpha*obg.getGreen()),
				(int)(ialpha*tbg.getBlue()+alpha*obg.getBlue()),
				(int)(ialpha*tbg.getAlpha()+alpha*obg.getAlpha()));
		ret._light_transform=_light_transform.interpolate(other._light_transform,alpha);
		ret._view_transform=_view_transform.interpolate(other._view_transform,alpha);
		ret._rotate_and_move_transform=_rotate_and_move_transform.interpolate(other._rotate_and_move_transform,alpha);
		// the scale transform is switched, not interpolated
		ret._scale_and_move_transform= (alpha<0.5)? _scale_and_move_transform:other._scale_and_move_transform;
		ret._render_info= (alpha<0.5)? _render_info : other._render_info;
		return ret;
	}

	private double _weight=1;
	@Override
	public double get_weight() {
		return _weight;
	}

	@Override
	public void set_weight(double w) {
		_weight=w;
	}

	/**
	 * Call with the preceding keyframe before interpolating. Each of the three CamExt transforms
	 * is adjusted against its counterpart in prev.
	 */
	public void flip_quaternions_if_necssary(RenderSettings prev) {
		_light_transform.flip(prev._light_transform);
		_view_transform.flip(prev._view_transform);
		_rotate_and_move_transform.flip(prev._rotate_and_move_transform);	
	}

	/**
	 * The mode goes to the three CamExt transforms only. The scale transform is always switched,
	 * whatever the mode.
	 */
	public void set_interpolation_mode(CamExt.InterpolationMode mode) {
		_light_transform.set_interpoaltion_mode(mode);
		_view_transform.set_interpoaltion_mode(mode);
		_rotate_and_move_transform.set_interpoaltion_mode(mode);	
	}
}
