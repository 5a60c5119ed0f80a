/*
 * Reads the vCard file named by the "vcard" extra once in onCreate and shows a plain-text summary
 * of it in a scrolling column. When "import" is true, a button passes the same path to FileOpener
 * under "contact_import". A read failure shows the failed string and no partial summary.
 */
package com.belvoto.transfer.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import unnamed.FileOpener;

/** Shows the vCard of extra "vcard" (names, phones, mails); with "import" it hands it to the contacts app to import. */
public class ContactImportActivity extends Activity implements View.OnClickListener {
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getIntent().getStringExtra("vcard");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        TextView contacts = new TextView(this);
        contacts.setTextSize(16);
        root.addView(contacts);
        if (getIntent().getBooleanExtra("import", false)) {
            Button importButton = new Button(this);
            importButton.setText(R.string.contact_import);
            importButton.setOnClickListener(this);
            root.addView(importButton);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        try {
            contacts.setText(readContacts());
        } catch (IOException e) {
            contacts.setText(R.string.failed);
        }
    }

    /** One block per card: the name, then each phone and mail. */
    private String readContacts() throws IOException {
        StringBuilder text = new StringBuilder();
        // try-with-resources closes the reader even when readLine throws; the IOException then
        // reaches onCreate.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Keys are compared uppercased, so "tel:" and "TEL;TYPE=CELL:" both match.
                String key = line.toUpperCase();
                // Everything after the first colon, trimmed; a line without a colon stays whole,
                // since indexOf gives -1 and substring(0) is the line itself.
                String value = line.substring(line.indexOf(':') + 1).trim();
                if (key.startsWith("FN")) {
                    // A blank line separates cards: the first FN adds no separator, and each later
                    // one adds two newlines.
                    text.append(text.length() > 0 ? "\n\n" : "").append(value);
                } else if (key.startsWith("TEL") || key.startsWith("EMAIL")) {
                    text.append('\n').append(value);
                }
            }
        }
        return text.toString();
    }

    @Override
    public void onClick(View v) {
        FileOpener.open(this, path, "contact_import");
    }
}
