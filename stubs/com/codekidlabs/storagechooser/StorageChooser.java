// Stands in for com.codekidlabs:storagechooser's StorageChooser: a dialog listing folders (starting at
// external storage, or the app's files folder when that cannot be read); a tap enters a folder, ".." goes
// up, and "Select" hands the shown folder's path to the listener.
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageChooser {
    private final Activity activity;
    private OnSelectListener onSelectListener;

    private StorageChooser(Activity activity) {
        this.activity = activity;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        onSelectListener = listener;
    }

    public void show() {
        File start = Environment.getExternalStorageDirectory();
        open(start != null && start.canRead() ? start : activity.getFilesDir());
    }

    private void open(File dir) {
        File[] found = dir.listFiles(File::isDirectory);
        List<String> names = new ArrayList<>();
        if (dir.getParentFile() != null) names.add("..");
        if (found != null) {
            Arrays.sort(found);
            for (File f : found) names.add(f.getName());
        }
        new AlertDialog.Builder(activity)
                .setTitle(dir.getPath())
                .setItems(names.toArray(new String[0]), (d, which) ->
                        open("..".equals(names.get(which)) ? dir.getParentFile() : new File(dir, names.get(which))))
                .setPositiveButton("Select", (d, which) -> {
                    if (onSelectListener != null) onSelectListener.onSelect(dir.getPath());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public interface OnSelectListener {
        void onSelect(String path);
    }

    /** Only the folder list is offered; the other options are taken and leave it as it is. */
    public static class Builder {
        private Activity activity;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder withFragmentManager(FragmentManager fragmentManager) {
            return this;
        }

        public Builder withMemoryBar(boolean memoryBar) {
            return this;
        }

        public Builder allowCustomPath(boolean allow) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public Builder actionSave(boolean save) {
            return this;
        }

        public Builder allowAddFolder(boolean allow) {
            return this;
        }

        public Builder withPreference(SharedPreferences preferences) {
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(activity);
        }
    }
}
