package renderer.myrenderer;

import misc.linkedsurface.UserData;

/**
 * User data of a surface vertex holding its curvature value beta, which
 * MyRenderer3dMethods.setGeometryVertexCurvatureColors turns into a colour.
 */
public class VertexCurvatureBetaData extends UserData {
	public final static int _DATA_ID = register_class(VertexCurvatureBetaData.class);
	public float vertexCurvatureBeta;

	public VertexCurvatureBetaData(float beta) {
		vertexCurvatureBeta = beta;
	}
}
