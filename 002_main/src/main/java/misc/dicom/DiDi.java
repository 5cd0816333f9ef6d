package misc.dicom;

import java.util.HashMap;

/**
 * DICOM data dictionary: transfer syntax UID to VR format and byte order, and tag to VR and
 * description, for the tags this program reads. Names and VRs follow the data dictionary of the
 * DICOM standard (part 6).
 */
public final class DiDi
{
	/** tag to VR (two ASCII characters in an int, see VRTypes) */
	private static final HashMap<Integer, Integer> _tag_vr = new HashMap<Integer, Integer>();
	/** tag to description */
	private static final HashMap<Integer, String> _tag_descr = new HashMap<Integer, String>();

	static
	{
		put(0x00020002, VRTypes.UI, "Media Storage SOP Class UID");
		put(0x00020010, VRTypes.UI, "Transfer Syntax UID");
		put(0x00080008, VRTypes.CS, "Image Type");
		put(0x00180050, VRTypes.DS, "Slice Thickness");
		put(0x00180088, VRTypes.DS, "Spacing Between Slices");
		put(0x00185100, VRTypes.CS, "Patient Position");
		put(0x0020000D, VRTypes.UI, "Study Instance UID");
		put(0x0020000E, VRTypes.UI, "Series Instance UID");
		put(0x00200013, VRTypes.IS, "Instance Number");
		put(0x00200032, VRTypes.DS, "Image Position (Patient)");
		put(0x00200037, VRTypes.DS, "Image Orientation (Patient)");
		put(0x00280010, VRTypes.US, "Rows");
		put(0x00280011, VRTypes.US, "Columns");
		put(0x00280030, VRTypes.DS, "Pixel Spacing");
		put(0x00280100, VRTypes.US, "Bits Allocated");
		put(0x00280101, VRTypes.US, "Bits Stored");
		put(0x00280102, VRTypes.US, "High Bit");
		put(0x00280103, VRTypes.US, "Pixel Representation");
		// US or SS in the standard; the code masks it like an unsigned stored value
		put(0x00280120, VRTypes.US, "Pixel Padding Value");
		put(0x00281050, VRTypes.DS, "Window Center");
		put(0x00281051, VRTypes.DS, "Window Width");
		put(0x00281052, VRTypes.DS, "Rescale Intercept");
		put(0x00281053, VRTypes.DS, "Rescale Slope");
		put(0x00283000, VRTypes.SQ, "Modality LUT Sequence");
		// OB or OW in the standard; implicit VR streams carry OW
		put(0x7FE00010, VRTypes.OW, "Pixel Data");
		// items and delimiters carry no VR
		put(0xFFFEE000, VRTypes.XX, "Item");
		put(0xFFFEE00D, VRTypes.XX, "Item Delimitation Item");
		put(0xFFFEE0DD, VRTypes.XX, "Sequence Delimitation Item");
	}

	private DiDi()
	{
	}

	private static void put(int tag, int vr, String descr)
	{
		_tag_vr.put(tag, vr);
		_tag_descr.put(tag, descr);
	}

	/**
	 * VR format of a transfer syntax: DiFile.VR_IMPLICIT for implicit VR little endian,
	 * DiFile.VR_EXPLICIT for the other standard ones, DiFile.VR_UNKNOWN for any other UID.
	 */
	public static int get_ts_uid_vr_format(String ts_uid)
	{
		String uid = ts_uid.trim();
		if (uid.equals("1.2.840.10008.1.2"))
			return DiFile.VR_IMPLICIT;
		if (uid.equals("1.2.840.10008.1.2.1") || uid.equals("1.2.840.10008.1.2.1.99")
				|| uid.equals("1.2.840.10008.1.2.2") || uid.startsWith("1.2.840.10008.1.2.4.")
				|| uid.equals("1.2.840.10008.1.2.5"))
			return DiFile.VR_EXPLICIT;
		return DiFile.VR_UNKNOWN;
	}

	/**
	 * Byte order of a transfer syntax: DiFile.ENDIAN_BIG for explicit VR big endian,
	 * DiFile.ENDIAN_LITTLE for the other standard ones, DiFile.ENDIAN_UNKNOWN for any other UID.
	 */
	public static int get_ts_uid_endianess(String ts_uid)
	{
		String uid = ts_uid.trim();
		if (uid.equals("1.2.840.10008.1.2.2"))
			return DiFile.ENDIAN_BIG;
		if (get_ts_uid_vr_format(uid) != DiFile.VR_UNKNOWN)
			return DiFile.ENDIAN_LITTLE;
		return DiFile.ENDIAN_UNKNOWN;
	}

	/**
	 * VR of a tag. Group lengths (gggg,0000) are UL; tags not in the dictionary are UN.
	 */
	public static int get_vr(int tag)
	{
		Integer vr = _tag_vr.get(tag);
		if (vr != null)
			return vr;
		if ((tag & 0xFFFF) == 0)
			return VRTypes.UL;
		return VRTypes.UN;
	}

	/**
	 * Description of a tag; never null.
	 */
	public static String get_tag_descr(int tag)
	{
		String descr = _tag_descr.get(tag);
		if (descr != null)
			return descr;
		if ((tag & 0xFFFF) == 0)
			return "Group Length";
		return "unknown";
	}
}
