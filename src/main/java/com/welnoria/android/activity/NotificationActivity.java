/*
 * Reads every stored notification once in onCreate and lists each as its title over its message;
 * tapping a row opens its url in the page screen under its title.
 */
package com.welnoria.android.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welnoria.android.data.sqlite.NotificationDbController;
import com.welnoria.android.utility.ActivityUtils;

import java.util.ArrayList;

/**
 * The stored notifications, newest first. A row with a url opens its page.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<ContentValues> rows = new NotificationDbController(this).getAllData();
        ArrayList<String> lines = new ArrayList<>();
        // A null title or message shows as the text null.
        for (ContentValues row : rows) lines.add(row.getAsString("title") + "\n" + row.getAsString("message"));

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // List positions match the indexes of rows because lines was built from rows in the
            // same order.
            ContentValues row = rows.get(position);
            String url = row.getAsString("url");
            // Rows with no url, or an empty one, do nothing when tapped.
            if (url != null && !url.isEmpty())
                ActivityUtils.getInstance().invokeGSMArenaNoAdActivity(this, row.getAsString("title"), url);
        });
        setContentView(listView);
    }
}
