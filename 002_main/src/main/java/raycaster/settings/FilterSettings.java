/*
 * Describes which grid filter the renderer samples with, plus optional filter-specific parameters,
 * and converts that to and from text. toString writes the type's text followed by the options
 * text. fromString splits at the first "(" to recover the type name and the options. Only the
 * cubic filter has an options type: CubicFilterSettings parses and prints its b and c values and
 * turns them into the filter's option object.
 */
package raycaster.settings;

import main.YaDiV;

import misc.Assertions;
import misc.grid.filter.CubicFilter;
import misc.grid.filter.FilterOptions;
import misc.grid.filter.FilterType;

public class FilterSettings{
	public FilterSettings(){}

	public FilterSettings(FilterType type){
		_filter_type =type;
	}

	public FilterType get_filter_type() {
		return _filter_type;
	}

	public void set_filter_type(FilterType filter_type) {
		_filter_type = filter_type;
	}

	public FilterSpecificSettings get_filter_options() {
		return _filter_options;
	}

	public void set_filter_options(FilterSpecificSettings filter_options) {
		// Null is refused here. The field itself starts as null, meaning "no options", and
		// toString then prints only the type.
		Assertions.assertNotNull(filter_options);
		_filter_options = filter_options;
	}

	@Override
	public String toString() {
		// A filter type must be set before calling this.
		String filter_type=_filter_type.toString();
		String filter_options= _filter_options==null?"": _filter_options.toString();
		return filter_type+filter_options;
	}

	public static FilterSettings fromString(final String value){
		FilterSettings settings=new FilterSettings();
		// Example: for "CUBIC(1.000000, 2.000000)" the index is 5. The name becomes "CUBIC" and
		// the options become "(1.000000, 2.000000)", with the parentheses kept for the
		// CubicFilterSettings string constructor to strip.
		int index_of_options_string=value.indexOf("(");
		boolean has_filter_options=index_of_options_string!=-1;
		final String filter_name=has_filter_options?value.substring(0,index_of_options_string):value; 
		FilterType filter_type=get_filter_type(filter_name);
		settings.set_filter_type(filter_type);
		if (has_filter_options){
			final String filter_options_as_string=value.substring(index_of_options_string);
			// Only CUBIC parses options. Options on any other type are reported as an error and
			// dropped, and the settings come back with the type alone.
			switch(filter_type){
			case CUBIC:
				settings.set_filter_options(new CubicFilterSettings(filter_options_as_string));
				break;
			default:
				YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "unknown style type");
				break;
			}
		}	
		return settings;
	}

	// maps legacy filter names to the current enum constants
	private static FilterType get_filter_type(final String filter_name) {
		if (filter_name.equals("NEARESTNEIGHBOUR"))
			return FilterType.NEAREST_NEIGHBOUR;
		if (filter_name.equals("SINC"))
			return FilterType.WINDOWED_SINC;
		return Enum.valueOf(FilterType.class, filter_name);
	}

	public static interface FilterSpecificSettings{
		FilterOptions toFilterOptions();
	}

	public static class CubicFilterSettings implements FilterSpecificSettings{

		private float _b;
		private float _c;

		public CubicFilterSettings(float b,float c){
			_b=b;
			_c=c;
		}

		public float get_b() {
			return _b;
		}

		public void set_b(float b) {
			_b = b;
		}

		public float get_c() {
			return _c;
		}

		public void set_c(float c) {
			_c = c;
		}

		/**
		 * Expects the toString format: the first and last characters are stripped, then the values
		 * are split on ", ". For example, "(1.000000, 2.000000)" gives b=1 and c=2. Fewer than two
		 * values throws an index exception, and extra values are ignored.
		 */
		public CubicFilterSettings(final String string_representation){
			final String string_representation_without_braces=
				string_representation.substring(1, string_representation.length()-1);
			final String[] values= string_representation_without_braces.split(", ");
			_b=Float.parseFloat(values[0]);
			_c=Float.parseFloat(values[1]);
		}

		@Override
		public String toString(){
			// Locale.ROOT keeps the decimal point a '.', so the ", " split and Float.parseFloat
			// work under any default locale. %f keeps six decimals, so finer precision is lost on
			// a round trip.
			return String.format(java.util.Locale.ROOT, "(%f, %f)" ,_b,_c );
		}

		@Override
		public CubicFilter.CubicFilterOptions toFilterOptions(){
			return new CubicFilter.CubicFilterOptions(_b,_c);
		}

	}

	private FilterType _filter_type;
	private FilterSpecificSettings _filter_options=null;


}
