/*
 * Loads the stored tag list and shows it joined by '#' in one field. On Save it splits the field
 * back into trimmed, non-empty tags, stores them and closes the screen.
 */
package com.welnoria.android.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.welnoria.android.R;

import java.util.ArrayList;

/**
 * Edits the news tags that news pushes are matched against: '#'-separated in one field, as pushes
 * carry them, stored as the JSON array of strings YourNewsTags.
 */
public class NewsTagSelectionActivity extends Activity {
    EditText tagsField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String stored = prefs.getString("YourNewsTags", null);
        // With no stored value the field starts empty. Gson gives a raw ArrayList, which holds
        // strings here because the save path only ever writes a string array.
        ArrayList<String> tags = stored == null ? new ArrayList<>() : new Gson().fromJson(stored, ArrayList.class);

        tagsField = new EditText(this);
        tagsField.setHint(R.string.news_tags_hint);
        tagsField.setText(TextUtils.join("#", tags));
        Button save = new Button(this);
        save.setText(R.string.save);
        save.setOnClickListener(v -> {
            ArrayList<String> newTags = new ArrayList<>();
            // split drops only trailing empty parts, so the trim and empty check below is what
            // removes blanks: " a##b # " splits into " a", "", "b " and " ", and ["a","b"] is
            // saved.
            for (String tag : tagsField.getText().toString().split("#")) {
                if (!tag.trim().isEmpty()) newTags.add(tag.trim());
            }
            // apply writes in the background; finish follows at once without waiting for it.
            prefs.edit().putString("YourNewsTags", new Gson().toJson(newTags)).apply();
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(tagsField);
        layout.addView(save);
        setContentView(layout);
    }
}
