/*
 * Loads segment files into the shared image stack on a worker thread. Each file is first read into
 * a temporary Segment sized like the current voxel cube, while this loader observes it to drive
 * progress. If the result fits the volume, a new stack segment is created under a unique name and
 * its file path is recorded in SegFilenameCache. A segment with twice the volume's z depth is
 * reduced by keeping every second slice. Any other size is rejected with a dialog. The progress
 * range starts at the volume depth per file and is corrected once each header reveals the real
 * depth.
 */
package main;

import gui.MainWindow;

import java.io.File;

import javax.swing.JOptionPane;

import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.helper.Helper;
import misc.helper.SegFilenameCache;
import misc.messages.Message;
import misc.messages.YObservable;

import threads.YThread;

public class SegLoader extends YThread {
    private final File[] _files;
    private final ImageStack _is;
    private final int _dim_z;

    public SegLoader(File[] files) {
        super(true, false);
        _is = MasterControl.get_is();
        _dim_z = _is.get_dim_z();
        _files = files;
    }

    /**
     * Each name is used as given if that file exists; otherwise it is resolved against base_dir.
     * For example, "vol/s1" with base "/data" becomes "/data/vol/s1".
     */
    public SegLoader(String[] file_names, String base_dir) {
        super(true, false);
        _is = MasterControl.get_is();
        _dim_z = _is.get_dim_z();
	// The separator is appended only when missing, so joining never produces a doubled separator.
	if (! base_dir.endsWith(File.separator))
	    base_dir = base_dir + File.separator;

        File[] files = new File [file_names.length];
        for (int i = 0; i < file_names.length; ++i) {
            files[i] = new File (file_names[i]);
            if (files[i] == null || ! files[i].exists())
                files[i] = new File  (base_dir + file_names[i]);
        }
        _files = files;
    }

    @Override
    public void my_run() {
        MainWindow win = MasterControl.get_window();
        // set up headless progress
        set_progress_attributes
            ("loading segments ...",
             0,
             _dim_z * _files.length,
             0);

        // Unreadable files are skipped, but progress still advances by _dim_z, the share planned
        // for that file.
        for (int i = 0; i < _files.length; ++i) {
            boolean success = true;
            File file = _files[i];
            if (! file.exists() || (file.exists() && ! file.canRead())) {
                String message =
                    "Error: could not open file " +
                    file.getAbsolutePath();
                JOptionPane.showMessageDialog
                    ( win, message, "Inane error", JOptionPane.ERROR_MESSAGE );
                YaDiV.report(YaDiV.ReportType.REPORT_ERROR, message);
                inc_progress_value(_dim_z);
                continue;
            }

            // The temporary segment is observed only while load_seg runs, so its header and slice
            // messages update this loader's progress.
            RegularGrid3i vc = _is.get_voxel_cube();
            Segment load_seg =
                new Segment("loading", vc.get_dim_x(),
                        vc.get_dim_y(),
                        vc.get_dim_z());
            load_seg.addObserver(this, "observing load status");
            success = load_seg.load_seg(file);
            load_seg.deleteObserver(this);
            BitCube bc = load_seg.get_bc();

            // loading succeeded?
            if (!success) {
                String message = "Could not load segment data from "
                    + file.getAbsolutePath() + ": Wrong Format";
                JOptionPane.showMessageDialog
                    ( win, message, "Inane error", JOptionPane.ERROR_MESSAGE );
                YaDiV.report(YaDiV.ReportType.REPORT_ERROR, message);
            }
            // loading succeeded and volume dims and segment dims match
            else if (bc.get_dim_x() == vc.get_dim_x() &&
                     bc.get_dim_y() == vc.get_dim_y() &&
                     bc.get_dim_z() == vc.get_dim_z()) {

                // Names must stay unique in the stack's segment map, so a clash is resolved with
                // Helper.get_unique_key and reported to the user.
                String seg_name = new String (load_seg.get_name());
                // need to make sure that names remain unique
                if (_is.get_segment(seg_name) != null) {
                    String new_name = Helper.get_unique_key
                        (seg_name, _is.get_seg_map().keySet());

                    // give some user feedback
                    String message =
                        "A segment with the name \"" +
                        load_seg.get_name() + " already existed. " +
                        "Renamed new segment to \"" + new_name + "\"";
                    JOptionPane.showMessageDialog
                        ( win, message, "Warningr", JOptionPane.WARNING_MESSAGE );
                    seg_name = new_name;
                }

                Segment seg = _is.create_segment
                    (seg_name, load_seg.get_color());
                // The loaded bit cube is adopted as is, since its dimensions equal the volume's.
                seg.set_bc (load_seg.get_bc());

                SegFilenameCache.put(seg, file.getAbsolutePath());
            }
            // load ok, but segment has twice as many z slices as the volume
            else if (bc.get_dim_x() == vc.get_dim_x() &&
                     bc.get_dim_y() == vc.get_dim_y() &&
                     bc.get_dim_z() / 2 == vc.get_dim_z()) {

                String seg_name = new String (load_seg.get_name());
                // need to make sure that names remain unique
                if (_is.get_segment(seg_name) != null) {
                    String new_name = Helper.get_unique_key
                        (seg_name, _is.get_seg_map().keySet());

                    // give some user feedback
                    String message =
                        "A segment with the name \"" +
                        load_seg.get_name() + " already existed. " +
                        "Renamed new segment to \"" + new_name + "\"";
                    JOptionPane.showMessageDialog
                        ( win, message, "Warningr", JOptionPane.WARNING_MESSAGE );
                    seg_name = new_name;
                }

                Segment seg = _is.create_segment
                    (seg_name, load_seg.get_color());
                BitCube bc_seg = seg.get_bc();
                BitCube bc_load = load_seg.get_bc();
                // copy every second z slice of the loaded segment
                for (int z = 0; z < bc_seg.get_dim_z(); ++z)
                    for (int y = 0; y < bc_seg.get_dim_y(); ++y)
                        for (int x = 0; x < bc_seg.get_dim_x(); ++x) {
                            boolean value = bc_load.getXYZ(x, y, z * 2);
                            bc_seg.setXYZ(x, y, z, value);
                        }

                SegFilenameCache.put(seg, file.getAbsolutePath());
                // The slice copy writes into the new segment's own bit cube, so new_data(true) is
                // called afterwards.
                seg.new_data(true);
            }
            // definitely wrong dimensions
            else {
                JOptionPane.showMessageDialog
                    ( win,
                      "Segment dimensions (" +
                      bc.get_dim_x() + "," + bc.get_dim_y() + "," +
                      bc.get_dim_z() + ")" +
                      " do not match the currently opened volume data" +
                      " (" + vc.get_dim_x() + "," + vc.get_dim_y() + "," +
                      vc.get_dim_z() + ").",
                      "Inane error",
                      JOptionPane.ERROR_MESSAGE);
            }
        }
        // The value is forced to the maximum because skipped files and header corrections can
        // leave it short of the end.
        set_progress_val(get_progress_max());
    }


    // check for progress status
    @Override
    public void update(YObservable yo, Message m) {
        // segment header loaded
        if (m._type == Segment.M_SEG_HEADER_LOADED) {
            Segment seg = (Segment)yo;
            // adjust progress monitor
            int old_max = get_progress_max();
            // The header replaces this file's assumed _dim_z slices with its real depth. For
            // example, three files at depth 50 give a maximum of 150. A header reporting 100
            // slices raises it to 200.
            set_progress_max(old_max - _dim_z +
                             seg.get_bc().get_dim_z());
        }
        // a slice was loaded
        else if (m._type == Segment.M_SEG_SLICE_LOADED)
            inc_progress_value(1);

    }

}
