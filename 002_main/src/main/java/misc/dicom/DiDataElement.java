package misc.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <pre>
 * ^Uses^
 *      DiDi
 *      DiFile
 *      DiFileInputStream
 *      DiFileOutputStream
 * ^Description^
 *       A DICOM Data Element basicly consists of a tag part(2xUWORD) a
 *       value representation(VR) part(2 characters) a value length part(ULONG
 *       / UWORD) and a value part.
 * ^Tasks^
 *       All it has to do is to provide a tag/vr/vl/value component of a DICOM file.
 * </pre>
 */
public final class DiDataElement
{

    protected int _groupid;

    protected int _elementid;

    /**
     * Two ASCII characters packed into an int, with the first character in the high byte.
     */
    protected int _vr;

    /**
     * Value length as read or set. An undefined length (-1) is stored as 0.
     */
    protected int _vl;

    protected byte[] _values;

    protected int _endianess;



    /**
     * Creates an empty element with unknown endianess.
     */
    public DiDataElement()
    {
        _groupid = 0x0000;
        _elementid = 0x0000;
        _vr = 0x0000;
        _vl = 0;
        _values = null;

        _endianess = DiFile.ENDIAN_UNKNOWN;
    } // public DiDataElement()



    /**
     * Creates an element from its parts. The VL is the length of the values.
     *
     * @param groupid The group-id part of the tag.
     * @param elementid The element-id part of the tag.
     * @param vr The value representation.
     * @param values The value part.
     */
    public DiDataElement(int groupid, int elementid, int vr, byte[] values)
    {
        _groupid = groupid;

        _elementid = elementid;

        _vr = vr;

        // A null values array throws NullPointerException here.
        _vl = values.length;

        _values = values;
    } // public DiDataElement(int groupid, int elementid, int vr, byte[] values)



    /**
     * Reads the next Element.
     *
     * @param dfis The stream to read from.
     * @throws IOException
     */
    public final void read_next(DiFileInputStream dfis) throws IOException
    {
        int b0 = 0;
        int b1 = 0;
        int b2 = 0;
        int b3 = 0;
        int vr_format = DiFile.VR_EXPLICIT;
        boolean explicit_is_known = false;

        b0 = dfis.read_byte();
        b1 = dfis.read_byte();
        _groupid = (b1 << 8) | b0;

        // The first element of group 0x0002 starts the meta group; the first element of any other
        // group after it ends the meta group.
        if (dfis._before_meta_group &&
            0x0002 == _groupid)
        {
            // Wenn vor der ersten Gruppe und
            // jetzt in der ersten Gruppe
            dfis._before_meta_group = false;
            dfis._meta_group        = true;
        }
        if (dfis._meta_group &&
            0x0002 != _groupid)
        {
            // Wenn in der ersten Gruppe und
            // jetzt nicht mehr in der ersten Gruppe
            dfis._meta_group = false;
        }

        // Elements before and inside the meta group are always explicit VR, little endian. Only
        // later elements use the stream's format, which the Transfer Syntax element sets.
        if (dfis._before_meta_group || dfis._meta_group)
        {
            vr_format = DiFile.VR_EXPLICIT;
            _endianess = DiFile.ENDIAN_LITTLE;
        }
        else
        {
            vr_format = dfis.get_vr_format();
            _endianess = dfis.get_endianess();
        }

        if (DiFile.ENDIAN_BIG == _endianess)
        {
            // The group id was first assembled little-endian, because the endianess is only known
            // once the group has been checked against the meta group. For a big-endian stream the
            // same two bytes are swapped here.
            _groupid = (b0 << 8) | b1; // Big Endian byte order
        }
        _elementid = dfis.read_short(_endianess);


        b0 = dfis.read_byte();
        b1 = dfis.read_byte();
        _vr = (b0 << 8) | b1;

        // When the format is unknown, the two bytes count as an explicit VR only if they match one
        // of the known two-letter VR codes. Otherwise they are taken as the first half of a 4-byte
        // implicit VL.
        explicit_is_known = vr_format == DiFile.VR_EXPLICIT ||
        (vr_format == DiFile.VR_UNKNOWN && (
        _vr == 0x4145 || _vr == 0x4153 || _vr == 0x4154 || _vr == 0x4353 ||
        _vr == 0x4441 || _vr == 0x4453 || _vr == 0x4454 || _vr == 0x4644 ||
        _vr == 0x464C || _vr == 0x4953 || _vr == 0x4C4F || _vr == 0x4C54 ||
        _vr == 0x504E || _vr == 0x5348 || _vr == 0x534C || _vr == 0x5353 ||
        _vr == 0x5354 || _vr == 0x544D || _vr == 0x5549 || _vr == 0x554C ||
        _vr == 0x5553 || _vr == 0x5554 || _vr == 0x4F42 || _vr == 0x4F57 ||
        _vr == 0x5351 || _vr == 0x554E || _vr == 0x3F3F
        ));

        // Item, item delimitation and sequence delimitation tags never carry a VR, so they are
        // read as implicit even in an explicit stream.
        if (_groupid == 0xFFFE)
        {
            if (_elementid == 0xE000 ||
                _elementid == 0xE00D ||
                _elementid == 0xE0DD
                )
            {
                explicit_is_known = false;
            }
        }

        if (explicit_is_known)
        {
            // Explicit VR
            if (_vr == 0x4F42 || _vr == 0x4F57 || _vr == 0x5351 ||
                _vr == 0x5554 || _vr == 0x554E)
            {
                dfis.read_byte(); // Reserved
                dfis.read_byte(); // Reserved
                _vl = dfis.read_int(_endianess);
            }
            else
            {
                _vl = dfis.read_short(_endianess);
            }
        }
        else
        {
            // Implicit VR
            _vr = DiDi.get_vr(get_tag());
            // In implicit VR the two bytes already read into b0 and b1 are the low half of the
            // 32-bit length. For example, little-endian bytes 10 00 00 00 give a VL of 16.
            b2 = dfis.read_byte();
            b3 = dfis.read_byte();

            if (_endianess == DiFile.ENDIAN_LITTLE)
            {
                _vl = (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
            }
            else
            {
                _vl = (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
            }
        }


        // With a length of zero no value bytes are consumed, so the items of an undefined-length
        // sequence are read next as ordinary elements.
        if (-1 == _vl)
        {
            // Undefined length is treated as zero length.
            _vl = 0;
        }
        // A 32-bit length above 0x7FFFFFFF wraps to a negative int. The message shows it unsigned:
        // 0xFFFFFFFE becomes -2 and is printed as 4294967294.
        if (_vl < 0)
        {
            throw new IOException("DICOM Error: Invalid VL " + (_vl & 0xFFFFFFFFL) +
                                  " for tag " + get_tag_string());
        }
        _values = read_values(dfis, _vl);

        if (_endianess == DiFile.ENDIAN_BIG)
        {
            // Binary numeric values are reversed here, so a single big-endian UL or US value is
            // left in little-endian byte order for get_value_as_string. OW data (pixel data) is
            // left as it is; its reader assembles the words big-endian.
            if (_vr == 0x554C ||    // UL
                _vr == 0x5353 ||    // SS
                _vr == 0x534C ||    // SL
                _vr == 0x5553 ||    // US
                _vr == 0x4644 ||    // FD
                _vr == 0x464C       // FL
                )
            {
                byte tmp;
                for (int i = 0; i < _values.length / 2; i++)
                {
                    tmp = _values[i];
                    _values[i] = _values[_values.length - 1 - i];
                    _values[_values.length - 1 - i] = tmp;
                }
            }
        }

        // This must run after the values are read, because the UID is in the value. It changes how
        // every later element of the stream is decoded.
        if (0x00020010 == get_tag())
        {
            // The Transfer Syntax UID determines VR format and
            // endianess of the following elements.

            String ts_uid = get_value_as_string();
            dfis.set_vr_format(DiDi.get_ts_uid_vr_format(ts_uid));
            dfis.set_endianess(DiDi.get_ts_uid_endianess(ts_uid));
            if (DiFile.ENDIAN_UNKNOWN == dfis.get_vr_format())
            {
                System.err.println("DiDataElement Unknown Transfer Syntax UID \"" +
                                   ts_uid + "\". Endianess & VR format will be guessed.");
            }
        }
    } // public final void read_next(DiFileInputStream dfis) throws IOException



    /**
     * Reads the value part of the given length. Long values are read
     * piecewise so that memory is only taken for data actually present.
     *
     * @param dfis The stream to read from.
     * @param length The length of the value part.
     * @return The value part.
     * @throws IOException
     */
    private static byte[] read_values(DiFileInputStream dfis, int length) throws IOException
    {
        // Lengths up to one chunk are read in one go. A larger VL grows the buffer only as data
        // arrives, so a file cut short ends in an IOException instead of a full-size allocation.
        final int chunk_size = 65536;

        if (length <= chunk_size)
        {
            byte[] values = new byte[length];
            dfis.read(values);
            return values;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk_size);
        int remaining = length;
        while (remaining > 0)
        {
            byte[] buf = new byte[Math.min(chunk_size, remaining)];
            int n = dfis.read(buf);
            // A negative count means the stream has ended before the declared length was reached.
            if (n < 0)
            {
                throw new IOException("DICOM Error: Unexpected end of file, VL " + length);
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    } // private static byte[] read_values(DiFileInputStream dfis, int length) throws IOException



    /**
     * Writes the Element.
     *
     * @param dfos The stream to write to.
     * @throws Exception
     */
    public final void write(DiFileOutputStream dfos) throws Exception
    {
        int vr_format = DiFile.VR_UNKNOWN;
        int endianess = DiFile.ENDIAN_UNKNOWN;

        // Groups up to 0x0002 are always written explicit little endian, matching what read_next
        // expects for the meta group.
        if (0x0002 >= _groupid)
        {
            vr_format = DiFile.VR_EXPLICIT;
            endianess = DiFile.ENDIAN_LITTLE;
        }
        else
        {
            endianess = dfos.get_endianess();
            vr_format = dfos.get_vr_format();
        }

        dfos.write_short(_groupid, endianess);
        dfos.write_short(_elementid, endianess);

        // _vl is written as stored, so it must equal the length of _values. set_vl can make the
        // two differ.
        if (vr_format == DiFile.VR_EXPLICIT)
        {
            dfos.write(this.get_vr_string().getBytes());

            if (_vr == 0x4F42 || _vr == 0x4F57 || _vr == 0x5351 ||
                _vr == 0x5554 || _vr == 0x554E)
            {
                dfos.write(0); // Reserved
                dfos.write(0); // Reserved
                dfos.write_int(_vl, endianess);
            }
            else
            {
                dfos.write_short(_vl, endianess);
            }
        }
        else
        {
            // Implicit VR has no VR field, only a 4-byte length.
            dfos.write_int(_vl, endianess);
        }

        dfos.write(_values);
    } // public final void write(DiFileOutputStream dfos) throws Exception



    @Override
    public final String toString()
    {
        String str = new String();
        str += this.get_tag_string();
        str += " ";
        str += "(";
        str += DiDi.get_tag_descr(this.get_tag());
        str += ")  ";
        str += "VR: ";
        str += this.get_vr_string();
        str += "  VL: ";
        str += _vl;
        str += "  Values: ";
        str += this.get_value_as_string();

        return str;
    } // public final String toString()



    /**
     * Returns the element-id part of the tag.
     *
     * @return  int - The element-id part of the tag.
     */
    public final int get_element_id()
    {
        return _elementid;
    } // public final int get_element_id()



    /**
     * Returns the group-id part of the tag.
     *
     * @return  int - The group-id part of the tag.
     */
    public final int get_group_id()
    {
        return _groupid;
    } // public final int get_group_id()



    /**
     * Returns the length of the value part.
     *
     * @return  int - The length of the value part.
     */
    public final int get_vl()
    {
        return _vl;
    } // public final int get_vl()



    /**
     * Sets the length of the value part.
     *
     * @param value_length     The length of the value part.
     */
    public final void set_vl(int value_length)
    {
        _vl = value_length;
    } // public final void set_vl(int value_length)



    /**
     * Returns the value part.
     *
     * @return  byte[] - The value part.
     */
    public final byte[] get_values()
    {
        return _values;
    } // public final byte[] get_values()



    /**
     * Returns the value part converted to double.
     *
     * @return  double - The value part converted to double.
     */
    public final double get_value_as_double()
    {
        String str = this.get_value_as_string();
        // Trimming removes the space padding that DICOM strings carry, which Double.parseDouble
        // would reject.
        str = str.trim();

        return Double.parseDouble(str);
    } // public final double get_value_as_double()


    /**
     * Returns the value part converted to int.
     *
     * @return  int - The value part converted to int.
     */
    public final int get_value_as_int()
    {
            int res = -1;
            String str = this.get_value_as_string();
            // parseInt throws NumberFormatException for text that is not an integer, so the -1 is
            // never returned in that case.
            str = str.trim();

                res = Integer.parseInt(str);

            return res;
    }




    private static String VL_ERROR = "DICOM Error: Wrong VL!";



    /**
     * Returns the value part converted to String.
     *
     *  DS  = Decimal Strings
     *  IS  = Integer Strings
     *  UI  = Unique Identifier (UID)
     *  SH  = Short String
     *  LO  = Long String
     *  CS  = Code String
     *
     * @return  String - The value part converted to String.
     */
    public final String get_value_as_string()
    {
        String str = new String();

        // The VL will be set to 0 if the item used undefined length.
        // for sake of readabilty values longer than 255 bytes
        // will not be printed.
        if (_vl > 255)
        {
            str = "(to long to be printed)";
        }
        else
        {
            if (_vr == 0x4145           // AE
             || _vr == 0x4153           // AS
             || _vr == 0x4353           // CS
             || _vr == 0x4441           // DA
             || _vr == 0x4453           // DS
             || _vr == 0x4454           // DT
             || _vr == 0x4953           // IS
             || _vr == 0x4C4F           // LO
             || _vr == 0x4C54           // LT
             || _vr == 0x4F46           // OF
             || _vr == 0x504E           // PN
             || _vr == 0x5348           // SH
             || _vr == 0x5354           // ST
             || _vr == 0x544D           // TM
             || _vr == 0x5549           // UI
             || _vr == 0x554E           // UN
             || _vr == 0x5554           // UT
            )
            {
                // Character values; zero and negative bytes are skipped.
                for(int i = 0; i < _vl; i++)
                {
                    // Bytes are signed, so this skips zero padding as well as any byte of 0x80 or
                    // above.
                    if (_values[i] > 0)
                    {
                        str += (char)_values[i];
                    }
                }
            }
            else if (_vr == 0x4644)     // FD
            {
                if (_values.length == 8)
                {
                    long tmp;

                    if (_endianess == DiFile.ENDIAN_LITTLE || _endianess == DiFile.ENDIAN_BIG)
                    {
                        tmp =   ((long)(_values[0]& 0x000000FF))
                                | (((long)(_values[1]& 0x000000FF)) << 8)
                                | (((long)(_values[2]& 0x000000FF)) << 16)
                                | (((long)(_values[3]& 0x000000FF)) << 24)
                                | (((long)(_values[4]& 0x000000FF)) << 32)
                                | (((long)(_values[5]& 0x000000FF)) << 40)
                                | (((long)(_values[6]& 0x000000FF)) << 48)
                                | (((long)(_values[7]& 0x000000FF)) << 56);
                    }
                    else
                    {
                        tmp =   ((long)(_values[7]& 0x000000FF))
                                | (((long)(_values[6]& 0x000000FF)) << 8)
                                | (((long)(_values[5]& 0x000000FF)) << 16)
                                | (((long)(_values[4]& 0x000000FF)) << 24)
                                | (((long)(_values[3]& 0x000000FF)) << 32)
                                | (((long)(_values[2]& 0x000000FF)) << 40)
                                | (((long)(_values[1]& 0x000000FF)) << 48)
                                | (((long)(_values[0]& 0x000000FF)) << 56);
                    }

                    Double d = new Double(Double.longBitsToDouble(tmp));

                    str = d.toString();
                }
                else
                {
                    str = VL_ERROR;
                }
            }
            else if (_vr == 0x464C)     // FL   Becomes a float.
            {
                if (_values.length == 4)
                {
                    int tmp;

                    if (_endianess == DiFile.ENDIAN_LITTLE || _endianess == DiFile.ENDIAN_BIG)
                    {
                        tmp =   (_values[0]& 0x000000FF)
                                | ((_values[1]& 0x000000FF) << 8)
                                | ((_values[2]& 0x000000FF) << 16)
                                | ((_values[3]& 0x000000FF) << 24);
                    }
                    else
                    {
                        tmp =   ((_values[3]& 0x000000FF) << 32)
                                | ((_values[2]& 0x000000FF) << 40)
                                | ((_values[1]& 0x000000FF) << 48)
                                | ((_values[0]& 0x000000FF) << 56);
                    }

                    Float d = new Float(Float.intBitsToFloat(tmp));

                    str = d.toString();
                }
                else
                {
                    str = VL_ERROR;
                }
            }
            else if (_vr == 0x554C)     // UL
            {
                if (_values.length == 4)
                {
                    // The value is assembled into a long so that values of 2^31 and above stay
                    // positive. For example, FF FF FF FF gives 4294967295.
                    long tmp =  (((long)(_values[3] & 0x000000FF)) << 24)
                               |((_values[2] & 0x000000FF) << 16)
                               |((_values[1] & 0x000000FF) << 8)
                               |(_values[0] & 0x000000FF);

                    str += tmp;
                }
                else
                {
                    str = VL_ERROR;
                }
            }
            else if (_vr == 0x5351)     // SQ
            {
                str = "TODO";
            }
            else if (_vr == 0x5353)     // SS
            {
                if (_values.length == 2)
                {
                    // The high byte is not masked, so the sign extends. For example, bytes FE FF
                    // give -2.
                    int tmp =   (_values[1] << 8) | (_values[0] & 0x000000FF);
                    str += tmp;
                }
                else
                {
                    str = VL_ERROR;
                }
            }
            else if (_vr == 0x534C)     // SL
            {
                if (_values.length == 4)
                {
                    int tmp;

                    if (_endianess == DiFile.ENDIAN_LITTLE || _endianess == DiFile.ENDIAN_BIG)
                    {
                        tmp =  (_values[0] & 0x000000FF)
                              |((_values[1] & 0x000000FF) << 8)
                              |((_values[2] & 0x000000FF) << 16)
                              |((_values[3] & 0x000000FF) << 24);
                    }
                    else
                    {
                        tmp =  (_values[3] & 0x000000FF)
                              |((_values[2] & 0x000000FF) << 8)
                              |((_values[1] & 0x000000FF) << 16)
                              |((_values[0] & 0x000000FF) << 24);
                    }

                    str += tmp;
                }
                else
                {
                    str = VL_ERROR;
                }
            }
            else if (_vr == 0x5553)     // US
            {
                if (_values.length == 2)
                {
                    int tmp =   (_values[0] & 0x000000FF)
                               |(_values[1] & 0x000000FF) << 8;

                    str += tmp;
                }
                else
                {
                    str = VL_ERROR;
                }
            }
            else
            {
                // Any other VR is printed as its signed byte values, each followed by "|".
                for (int i = 0; i < _vl; i++)
                {
                    str += _values[i];
                    str += "|";
                }
            }
        }

        return str;
    } // public final String get_value_as_string()



    /**
     * Returns the value-representation part integer.
     *
     * @return  int - The value-representation part.
     */
    public final int get_vr()
    {
        return _vr;
    } // public final int get_vr()



    /**
     * Returns the value-representation part as a string.
     *
     * @return  String - The value-representation part.
     */
    public final String get_vr_string()
    {
        String str = new String();

        // For example, _vr 0x5553 gives "US".
        str += (char) ((_vr & 0x0000FF00) >> 8);
        str += (char)  (_vr & 0x000000FF);

        return str;
    } // public final String get_vr_string()



    /**
     * Returns the tag.
     *
     * @return int - The tag.
     */
    public final int get_tag()
    {
        // Zusammensetzen der Tag Nr.
        // Zusammensetzen des
        // GroupID (Upper 2 Bytes) & ElementID (Lower 2 Bytes).
        int tag = 0x00000000;
        // For example, group 0x0002 and element 0x0010 give 0x00020010. This assumes both parts
        // fit in 16 bits.
        tag = (_groupid << 16) | _elementid;

        return tag;
    } // public final int get_tag()



    /**
     * Returns the tag as a string in the form (gggg,eeee).
     *
     * @return  String - The formatted tag.
     */
    public final String get_tag_string()
    {
        String str = new String();
        str += "(";

        str += my_format(_groupid);

        str += ",";

        str += my_format(_elementid);

        str += ")";

        return str;
    } // public final String get_tag_string()



    /**
     * Formats a number as a hex string padded to four digits.
     *
     * @param num The number to format.
     * @return The padded hex string.
     */
    private final String my_format(int num)
    {
        String str = new String(Integer.toHexString(num));

        // Each test adds one leading zero. For example, 0x10 passes two tests after "10" and
        // becomes "0010".
        if (num < 0x1000) str = "0" + str;
        if (num < 0x100) str = "0" + str;
        if (num < 0x10) str = "0" + str;

        return str;
    } // private final String my_format(int num)

} // public final class DiDataElement
