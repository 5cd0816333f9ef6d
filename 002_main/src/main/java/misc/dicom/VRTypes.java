package misc.dicom;

import java.util.HashMap;

/**
 * this class keeps all VR types to be found in a dicom file
 */
public class VRTypes
{
    // each VR type is the two ASCII characters of its name packed into an int
     static public final int AE = 0x00004145,
                             AS = 0x00004153,
                             AT = 0x00004154,
                             CS = 0x00004353,
                             DA = 0x00004441,
                             DS = 0x00004453,
                             DT = 0x00004454,
                             FD = 0x00004644,
                             FL = 0x0000464C,
                             IS = 0x00004953,
                             LO = 0x00004C4F,
                             LT = 0x00004C54,
                             PN = 0x0000504E,
                             SH = 0x00005348,
                             SL = 0x0000534C,
                             SS = 0x00005353,
                             ST = 0x00005354,
                             TM = 0x0000544D,
                             UC = 0x00005543,
                             UI = 0x00005549,
                             UL = 0x0000554C,
                             UR = 0x00005552,
                             US = 0x00005553,
                             UT = 0x00005554;

     static public final int OB = 0x00004F42,
                             OF = 0x00004F46,
                             OW = 0x00004F57,
                             SQ = 0x00005351,
                             UN = 0x0000554E,
                             QQ = 0x00003F3F,
                             OX = 0x00004F58,
                             DL = 0x0000444C,
                             XX = 0x00000000;
    
    /**
     * Filled once in the static block and only read by vr_to_int afterwards.
     */
    private static HashMap<String, Integer> _map_vr_str_to_int = new HashMap<String, Integer>();
    
    static
    {
        // Each decimal value equals the hex constant of the same name, e.g. 16709 is 0x4145 for
        // AE, so lookups return the same ints as the fields.
        _map_vr_str_to_int.put("AE", 16709);
        _map_vr_str_to_int.put("AS", 16723);
        _map_vr_str_to_int.put("AT", 16724);
        _map_vr_str_to_int.put("CS", 17235);
        _map_vr_str_to_int.put("DA", 17473);
        _map_vr_str_to_int.put("DS", 17491);
        _map_vr_str_to_int.put("DT", 17492);
        _map_vr_str_to_int.put("FD", 17988);
        _map_vr_str_to_int.put("FL", 17996);
        _map_vr_str_to_int.put("IS", 18771);
        _map_vr_str_to_int.put("LO", 19535);
        _map_vr_str_to_int.put("LT", 19540);
        _map_vr_str_to_int.put("PN", 20558);
        _map_vr_str_to_int.put("SH", 21320);
        _map_vr_str_to_int.put("SL", 21324);
        _map_vr_str_to_int.put("SS", 21331);
        _map_vr_str_to_int.put("ST", 21332);
        _map_vr_str_to_int.put("TM", 21581);
        _map_vr_str_to_int.put("UC", 21827);
        _map_vr_str_to_int.put("UI", 21833);
        _map_vr_str_to_int.put("UL", 21836);
        _map_vr_str_to_int.put("UR", 21842);
        _map_vr_str_to_int.put("US", 21843);
        _map_vr_str_to_int.put("UT", 21844);
        _map_vr_str_to_int.put("OB", 20290);
        _map_vr_str_to_int.put("OF", 20294);
        _map_vr_str_to_int.put("OW", 20311);
        _map_vr_str_to_int.put("SQ", 21329);
        _map_vr_str_to_int.put("UN", 21838);
        _map_vr_str_to_int.put("QQ", 16191);
        _map_vr_str_to_int.put("OX", 20312);
        _map_vr_str_to_int.put("DL", 17484);
        _map_vr_str_to_int.put("XX", 0);
        // The combined string "OB or OW" maps to 20312, the value of OX.
        _map_vr_str_to_int.put("OB or OW", 20312);
    }
    
    public static int vr_to_int(String vr)
    {
        int value;
        // A null or unknown string is not a key, so it also yields OX.
        if(_map_vr_str_to_int.containsKey(vr))
        {
            value = _map_vr_str_to_int.get(vr);
        }
        else
        {
            // unknown VR strings are mapped to OX
            value = VRTypes.OX;
        }
        return value;
    }

}
