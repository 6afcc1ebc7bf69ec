/* Stand-in for the file chooser library (com.obsez.android.lib.filechooser.ChooserDialog): only the members this app calls. */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the files of the start folder that end with one of the suffixes; choosing one calls the chosen-listener.
 */
public class ChooserDialog {
    private final Context context;
    private File startFolder;
    private String[] suffixes = new String[0];
    private boolean allowHidden;
    private String title = "";
    private String cancel = "Cancel";
    private Result chosenListener;
    private DialogInterface.OnCancelListener onCancelListener;
    private AlertDialog dialog;

    public ChooserDialog(Context context) {
        this.context = context;
    }

    public ChooserDialog withStartFile(String path) {
        File file = new File(path);
        startFolder = file.isDirectory() ? file : file.getParentFile();
        return this;
    }

    /**
     * dirOnly is ignored, so the list only ever holds plain files of the start folder and never
     * opens a subfolder, whereas the library lets the user browse folders and choose a directory
     * when dirOnly is true.
     */
    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... suffixes) {
        this.allowHidden = allowHidden;
        this.suffixes = suffixes;
        return this;
    }

    public ChooserDialog withStringResources(String title, String ok, String cancel) {
        this.title = title;
        this.cancel = cancel;
        return this;
    }

    public ChooserDialog withChosenListener(Result listener) {
        chosenListener = listener;
        return this;
    }

    public ChooserDialog withOnCancelListener(DialogInterface.OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public ChooserDialog build() {
        List<File> files = new ArrayList<>();
        File[] all = startFolder == null ? null : startFolder.listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && (allowHidden || !file.isHidden()) && matches(file.getName())) files.add(file);
            }
        }
        files.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) names[i] = files.get(i).getName();
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(names, (d, which) -> {
                    File chosen = files.get(which);
                    if (chosenListener != null) chosenListener.onChoosePath(chosen.getAbsolutePath(), chosen);
                })
                .setNegativeButton(cancel, (d, which) -> d.cancel())
                .setOnCancelListener(onCancelListener)
                .create();
        return this;
    }

    public ChooserDialog show() {
        if (dialog == null) build();
        dialog.show();
        return this;
    }

    private boolean matches(String name) {
        if (suffixes.length == 0) return true;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (lower.endsWith("." + suffix.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    public interface Result {
        void onChoosePath(String dir, File dirFile);
    }
}
