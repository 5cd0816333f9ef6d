/*
 * Integer codes for the DICOM value representations, plus a name-to-code lookup. A static map is
 * filled once when the class loads, and vr_to_int answers from it, so callers can compare a VR
 * read as text with the constants. Names the map does not hold, and the combined name "OB or OW",
 * resolve to OX.
 */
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

     /**
      * OX is also the code vr_to_int returns for the "OB or OW" entry and for every string missing
      * from the map, so a result of OX does not prove that the input was the literal "OX".
      */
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
     * Keys are exact, case-sensitive strings, so "us" or " US" are not found and fall back to OX.
     */
    private static HashMap<String, Integer> _map_vr_str_to_int = new HashMap<String, Integer>();
    
    static
    {
        // Each string maps to the constant of the same name, so lookups return the same ints as
        // the fields.
        _map_vr_str_to_int.put("AE", AE);
        _map_vr_str_to_int.put("AS", AS);
        _map_vr_str_to_int.put("AT", AT);
        _map_vr_str_to_int.put("CS", CS);
        _map_vr_str_to_int.put("DA", DA);
        _map_vr_str_to_int.put("DS", DS);
        _map_vr_str_to_int.put("DT", DT);
        _map_vr_str_to_int.put("FD", FD);
        _map_vr_str_to_int.put("FL", FL);
        _map_vr_str_to_int.put("IS", IS);
        _map_vr_str_to_int.put("LO", LO);
        _map_vr_str_to_int.put("LT", LT);
        _map_vr_str_to_int.put("PN", PN);
        _map_vr_str_to_int.put("SH", SH);
        _map_vr_str_to_int.put("SL", SL);
        _map_vr_str_to_int.put("SS", SS);
        _map_vr_str_to_int.put("ST", ST);
        _map_vr_str_to_int.put("TM", TM);
        _map_vr_str_to_int.put("UC", UC);
        _map_vr_str_to_int.put("UI", UI);
        _map_vr_str_to_int.put("UL", UL);
        _map_vr_str_to_int.put("UR", UR);
        _map_vr_str_to_int.put("US", US);
        _map_vr_str_to_int.put("UT", UT);
        _map_vr_str_to_int.put("OB", OB);
        _map_vr_str_to_int.put("OF", OF);
        _map_vr_str_to_int.put("OW", OW);
        _map_vr_str_to_int.put("SQ", SQ);
        _map_vr_str_to_int.put("UN", UN);
        _map_vr_str_to_int.put("QQ", QQ);
        _map_vr_str_to_int.put("OX", OX);
        _map_vr_str_to_int.put("DL", DL);
        _map_vr_str_to_int.put("XX", XX);
        // The combined string "OB or OW" maps to OX.
        _map_vr_str_to_int.put("OB or OW", OX);
    }
    
    /**
     * Looks the string up in the map, for example "US" yields 0x00005553, the same value as the US
     * field. "ZZ", or null (HashMap accepts a null lookup, and no null key is stored), yields OX.
     */
    public static int vr_to_int(String vr)
    {
        int value;
        // Checking containsKey first keeps get from returning null, which would throw a
        // NullPointerException when it is unboxed into the int.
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
