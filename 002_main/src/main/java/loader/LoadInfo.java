/*
 * Base record of a past load: type id, base directory, load time, and the quick-load label and
 * HTML description. save writes these under fixed keys. quick_init reads them all back except the
 * type, and subclasses add their own fields through load and save.
 */
package loader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.prefs.Preferences;

public abstract class LoadInfo
{
    public static String PREF_SEP = ":";

    public static String PREF_DATE = "Date";
    public static String PREF_BASEDIR = "BaseDir";
    public static String PREF_CHECKSUM = "CheckSum";
    public static String PREF_QL_STR = "QLStr";
    public static String PREF_QL_DESCR = "QLDescr";
    public static String PREF_TYPE = "Type";

    /**
     * A single shared formatter, so a date written by save parses back in quick_init with the same
     * default pattern.
     */
    protected static DateFormat _date_format = new SimpleDateFormat();
    protected String _type_str;
    protected Date _date = Calendar.getInstance().getTime();
    protected String _base_dir;
    protected String _quick_load_str;
    protected String _quick_load_descr;

    public LoadInfo()
    {
    }

    public LoadInfo(String base_dir)
    {
        _base_dir = base_dir;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        LoadInfo li = (LoadInfo) obj;
        // Only type and base directory are compared; load time and quick-load strings are ignored.
        boolean result = _type_str.equals(li._type_str) && _base_dir.equals(li._base_dir);
        return result;
    }

    public Date get_date()
    {
        return _date;
    }

    public String get_base_dir()
    {
        return _base_dir;
    }

    public String get_ql_str()
    {
        return _quick_load_str;
    }

    public String get_ql_descr()
    {
        return _quick_load_descr;
    }

    public void set_base_dir(String base_dir)
    {
        _base_dir = new String(base_dir);
    }

    public void build_ql_descr()
    {
        // The subclass override supplies the text, which is then wrapped in html tags for display.
        String ql_descr = my_buid_ql_descr();
        //convert to html format
        _quick_load_descr = "<html>"+ql_descr+"</html>";
    }

    public String my_buid_ql_descr()
    {
        return "Type: " + _type_str + "<br/>"
                + "Base Dir: " + _base_dir + "<br/>"
                + "Loaded at " + _date + "<br/>";
    }

    public void quick_init(Preferences prefs)
    {
        String date_str = prefs.get(PREF_DATE, "");
        try
        {
            // A missing or malformed date throws ParseException, which is only printed; _date then
            // keeps the time this object was created.
            _date = _date_format.parse(date_str);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        _base_dir = prefs.get(PREF_BASEDIR, "");
        _quick_load_str = prefs.get(PREF_QL_STR, "");
        _quick_load_descr = prefs.get(PREF_QL_DESCR, "");
    }

    public abstract void load(Preferences prefs);

    public void save(Preferences prefs)
    {
        prefs.put(PREF_TYPE, _type_str);
        prefs.put(PREF_DATE, _date_format.format(_date));
        prefs.put(PREF_BASEDIR, _base_dir);
        prefs.put(PREF_QL_STR, _quick_load_str);
        //check if the quick load description has been calculated
        if (null==_quick_load_descr)
            build_ql_descr();
        // Built just above on demand when it was neither computed nor restored, so a non-null
        // description is always stored.
        prefs.put(PREF_QL_DESCR, _quick_load_descr);
    }
}
