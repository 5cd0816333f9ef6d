package misc.helper;

import java.util.Set;

public class Helper {
	
	private Helper(){ }
	
	/**
	 * Pads the binary form with leading zeros to exactly 32 characters, e.g. 5 gives "101"
	 * preceded by 29 zeros. A negative int is already 32 digits, so nothing is added.
	 */
	public static String to_binary_with_leading_zeroes(int i){
		String zero = "00000000000000000000000000000000";
		String str = Integer.toBinaryString(i);
	
		str = zero.substring(0,32-str.length()) + str;
		return str;
	}
	
	/**
	 * Returns the start of the last match, or -1 if there is none. Stepping by index+1 also finds
	 * overlapping matches: "aaa" with "aa" gives 1.
	 */
	public static int last_index_of(String source, String pattern) {
		int index = source.indexOf(pattern);
		while( source.indexOf(pattern, index+1) != -1)
			index = source.indexOf(pattern, index+1);
		return index;
	}

	/**
	 * Returns value that is constrained to the range of [min...max]. 
	 * @param value
	 * @param min
	 * @param max
	 * @return
	 */
	public static float clamp(float value, float min, float max) {
		// Checking min first means min wins when min > max, and a value equal to a bound returns
		// that bound.
		if (value <= min) return min;
		if (value >= max) return max;
		return value;
	}
	
	/**
	 * Rounds values to next integer in a way that if the number is
	 * something like 0.49 it will be rounded to 0 and in case of -0.49
	 * it will be rounded to 0 again.
	 * @param f	the value to be rounded
	 * @return	rounded value
	 */
	public static int round(float f){
		// Rounds half away from zero. The cast truncates toward zero, so -0.2 becomes (int)(-0.7)
		// = 0 and -0.5 becomes -1.
		int ret_val;
		if(f>0)
			ret_val = (int) (f + 0.5);
		else
			ret_val = (int) (f - 0.5);
		return ret_val;
	}
	
	public static long round(double d){
		// The cast truncates toward zero, and the fraction decides the rounding: 10.6 gives 10
		// with 0.6 left over, so the result is 11.
		long l = (long) d;
		long ret_val;
		if(Math.abs(d - l) < 0.5)
			ret_val = l;
		else
			ret_val = d < 0 ? l-1 : l+1;
		return ret_val;
	}
	
	/**
	 * Constructs a unique key for a string.
	 * For example in a TreeMap we can't have 2 Segments with the same name,
	 * using this method we can generate new names like "BG 1" "BG 2" "BG 3" ...
	 * @param name  Base name of the segment. 
	 * @param map   set to search for duplicates
	 * @return		new unique name of the segment
	 */
	public static String get_unique_key(String name, Set<String> map){
		// Numbering starts at 1, so the result always has a suffix, even if the bare name is free.
		// For "BG" with {"BG 1"} the result is "BG 2".
		int num = 0;
		String new_name;
		do{
			num += 1;
			new_name = name + " " + num;
		}while(map.contains(new_name));
		return new_name;
	}
	
	/**
	 * Truncates file names longer than max_length, e.g.
	 * 	/a/b/c/d/e/f.wrl
	 * to
	 * 	/a/b/.../f.wrl
	 * 
	 * @param file_name
	 * @param max_length
	 * @return shorter file_name
	 */
	public static String truncate_file_name(String file_name, int max_length){
		// Only names longer than max_length change, and the result may still exceed it. Example:
		// "/a/b/c/d/e/f.wrl" splits into "", a, b, c, d, e, f.wrl. The empty first part is why the
		// slash form keeps split[1] and split[2], while the backslash form keeps split[0].
		if(file_name.length() > max_length){
			String trunc = "";
			
			boolean use_slash = file_name.indexOf('/') != -1;
			
			String[] split;
			if(use_slash)
				split = file_name.split("/");
			else
				split = file_name.split("\\\\");
			
			if(split.length > 3){
				if(use_slash){
					trunc += "/" + split[1] + "/" + split[2] + "/.../";
					trunc += split[split.length-1];
				}else{
					trunc += split[0] + "\\" + split[1] + "\\...\\";
					trunc += split[split.length-1];
				}
			}else{
				trunc = split[split.length-1];
			}
			
			return trunc;
		}else{
			return file_name;
		}
	}
	
	/**
	 * Returns i_value when d_value is smaller, otherwise d_value rounded, e.g. (2.6, 2) gives 3.
	 */
	public static int my_max(double d_value, int i_value){
		if(d_value < i_value)
			return i_value;
		else
			return (int)Math.round(d_value);
	}
	
	public static int my_min(double d_value, int i_value){
		if(d_value > i_value)
			return i_value;
		else
			return (int)Math.round(d_value);
	}
	
	/**
	 * Returns the last directory of an file. The given file_name
	 * has to be in the forms: 
	 * 		/a/b/c
	 * or	a\b\c
	 * @param file_name
	 * @return last dir as string, in the example above it would be "c"
	 */
	public static String get_last_dir(String file_name){
		String[] split_file_name;
		boolean use_slash = file_name.indexOf('/') != -1;
		if(use_slash)
			split_file_name = file_name.split("/");
		else
			split_file_name = file_name.split("\\\\");
		
		// String.split drops trailing empty strings, so "/a/b/c/" also yields "c".
		return split_file_name[split_file_name.length-1];
	}
	
	/**
	 * Caps padding at 38 characters: digits minus the length of num must lie in 0..38, or
	 * substring throws.
	 */
	private static String ZEROS = "00000000000000000000000000000000000000";
	
	/**
	 * Outputs a int as string, padded with leading zeros to the given number of digits.
	 * 
	 * @param num		number to output as string
	 * @param digits	number of digits the number should have, 
	 * 					add leading zeroes if necessary
	 * @return			number as string
	 */
	public static String add_leading_zeros(int num, int digits){
		// Example: (7, 3) gives "007".
		String result = new StringBuilder().append(num).toString();
		result = ZEROS.substring(0, digits - result.length()) + result;

		return result;
	}
}
