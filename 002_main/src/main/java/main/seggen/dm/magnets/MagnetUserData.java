/*
 * Carries one magnet strength value per vertex as surface user data, with the class registered
 * once for its id.
 */
package main.seggen.dm.magnets;

import misc.linkedsurface.UserData;

public class MagnetUserData extends UserData {
    public static final int _DATA_ID = register_class(MagnetUserData.class);
    public double vertexMagnetStrength;
    public MagnetUserData(double vertexMagnetStrength_) {
        vertexMagnetStrength = vertexMagnetStrength_;
    }
}
