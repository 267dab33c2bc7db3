/*
 * Lists the signature files saved under getFilesDir()/signatures and returns the chosen name as
 * EXTRA_FILE_NAME: a tap opens it (RESULT_OK), a long press asks and then deletes it (result 1).
 */
package com.example.android.bluetoothchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FileListActivity extends Activity {
    public static final String EXTRA_FILE_NAME = "file_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        setTitle("Saved signatures");
        setResult(Activity.RESULT_CANCELED);

        // list returns null when the folder does not exist, which becomes an empty list.
        String[] names = new File(getFilesDir(), "signatures").list();
        if (names == null) names = new String[0];
        // The adapter is built from this same sorted array, so a row position indexes files
        // directly.
        Arrays.sort(names);
        ListView list = findViewById(R.id.files);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        final String[] files = names;
        list.setOnItemClickListener((p, v, pos, id) -> finishWith(Activity.RESULT_OK, files[pos]));
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            new AlertDialog.Builder(this)
                    .setMessage("Delete " + files[pos] + "?")
                    .setPositiveButton("Delete", (d, w) -> finishWith(Activity.RESULT_FIRST_USER, files[pos]))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // Returning true consumes the long press so no click follows it.
            return true;
        });
    }

    private void finishWith(int resultCode, String name) {
        setResult(resultCode, new Intent().putExtra(EXTRA_FILE_NAME, name));
        finish();
    }
}
