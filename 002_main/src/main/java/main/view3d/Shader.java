package main.view3d;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * One link of the light chain handed to the offline renderer (see Viewport3d.get_shader_chain):
 * a snapshot of one switched on light in light coordinates, and the next link (null at the end).
 */
public final class Shader
{

  public final LightModel.LightType _type;
  public final Color3f _color;
  /** Position of point and spot lights. */
  public final Point3f _position;
  /** Direction the light travels in (directional and spot lights), normalized. */
  public final Vector3f _direction;
  public final float _spread_angle;
  public final float _concentration;
  public final Shader _next;

  public Shader(LightModel.LightType type, Color3f color, Point3f position, Vector3f direction,
                float spread_angle, float concentration, Shader next)
  {
    _type = type;
    _color = color;
    _position = position;
    _direction = direction;
    _spread_angle = spread_angle;
    _concentration = concentration;
    _next = next;
  }

}
