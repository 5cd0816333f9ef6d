package yplugins;

/**
 * Where a YModule is shown: VOLUME_OP in the volume operations tool, RAYCASTING in the offline
 * render tool, YDMF in the deformable model tab of the segmentation tool.
 */
public enum YModuleType
{
	VOLUME_OP,
	RAYCASTING,
	YDMF
}
