/*
 * Lists one folder of external storage at a time in a grid, starting at its root; taps on folders
 * descend, and Back climbs until the root, then leaves. open refills the files list and the
 * adapter together, so a grid position indexes both. Send hands the checked files to the
 * TransferManager singleton and finishes.
 */
package com.belvoto.transfer.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.explorer.file.manager.exfileexplorer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.FileInfo;
import unnamed.TransferManager;

/** Picks files from the shared storage (a tap opens a folder or marks a file); Send queues them for the peer, RESULT_OK. */
public class PickTransferFileActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private final ArrayList<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private GridView grid;
    private File root;
    private File folder;

    /**
     * columns, choice mode and the first shown position are read back in onCreate, with defaults
     * 4, CHOICE_MODE_MULTIPLE and 0.
     */
    public static void start(Activity activity, int columns, int choiceMode, int position, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PickTransferFileActivity.class).putExtra("columns", columns)
                .putExtra("choiceMode", choiceMode).putExtra("position", position), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        grid = new GridView(this);
        grid.setNumColumns(getIntent().getIntExtra("columns", 4));
        grid.setChoiceMode(getIntent().getIntExtra("choiceMode", GridView.CHOICE_MODE_MULTIPLE));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        Button send = new Button(this);
        send.setText(R.string.pick_files_title);
        send.setOnClickListener(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(send);
        setContentView(layout);
        root = Environment.getExternalStorageDirectory();
        open(root);
        // Applied after open, so the list it points into exists.
        grid.setSelection(getIntent().getIntExtra("position", 0));
    }

    private void open(File dir) {
        folder = dir;
        setTitle(dir.getPath());
        files.clear();
        adapter.clear();
        // Checks are kept by position, so they are cleared on every folder change; marks do not
        // carry across folders.
        grid.clearChoices();
        // listFiles gives null when the folder cannot be read, leaving the grid empty.
        File[] list = dir.listFiles();
        if (list != null) {
            // Sorted by path, so folders and files are interleaved by name.
            Arrays.sort(list);
            for (File file : list) {
                if (!file.isHidden()) {
                    files.add(file);
                    adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a file only toggles its check, which the grid's choice mode handles.
        if (files.get(position).isDirectory()) {
            open(files.get(position));
        }
    }

    @Override
    public void onBackPressed() {
        // File.equals compares paths, so a parent reached through getParentFile matches the root.
        if (folder.equals(root)) {
            super.onBackPressed();
        } else {
            open(folder.getParentFile());
        }
    }

    @Override
    public void onClick(View v) {
        ArrayList<FileInfo> picked = new ArrayList<>();
        SparseBooleanArray checked = grid.getCheckedItemPositions();
        for (int i = 0; i < files.size(); i++) {
            // Checked folders are skipped; when nothing is left, the result is RESULT_CANCELED.
            if (checked.get(i) && files.get(i).isFile()) {
                picked.add(new FileInfo(files.get(i)));
            }
        }
        TransferManager.getInstance().addFiles(picked);
        setResult(picked.isEmpty() ? RESULT_CANCELED : RESULT_OK);
        finish();
    }
}
