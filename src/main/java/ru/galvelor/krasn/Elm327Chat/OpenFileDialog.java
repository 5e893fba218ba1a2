package ru.galvelor.krasn.Elm327Chat;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A dialog listing the folders and the files matching the filter under a folder, titled with that
 * folder. Tapping a folder opens it, ".." goes up a level, and tapping a file hands its full path
 * to the listener.
 */
public class OpenFileDialog {
    private final Context context;
    private File path;
    private String filter = ".*";
    private OpenDialogListener listener;

    /** Called with the full path of the chosen file. */
    public interface OpenDialogListener {
        void OnSelectedFile(String fileName);
    }

    public OpenFileDialog(Context context, String path) {
        this.context = context;
        this.path = new File(path).getAbsoluteFile();
    }

    /** Only files whose names match regex are listed; folders always are. */
    public OpenFileDialog setFilter(String regex) {
        filter = regex;
        return this;
    }

    public OpenFileDialog setOpenDialogListener(OpenDialogListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the current folder: "..", then its folders (with a trailing "/"), then its matching
     * files, each group sorted by name. A tap closes this dialog and shows the next folder or
     * reports the file.
     */
    public void show() {
        final ArrayList<File> files = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        if (path.getParentFile() != null) {
            files.add(path.getParentFile());
            names.add("..");
        }
        File[] list = path.listFiles();
        if (list == null) list = new File[0];
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) {
                files.add(f);
                names.add(f.getName() + "/");
            }
        }
        for (File f : list) {
            if (f.isFile() && f.getName().matches(filter)) {
                files.add(f);
                names.add(f.getName());
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(path.getPath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        File f = files.get(which);
                        if (f.isDirectory()) {
                            path = f;
                            show();
                        } else {
                            listener.OnSelectedFile(f.getPath());
                        }
                    }
                })
                .show();
    }
}
