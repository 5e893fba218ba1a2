/*
 * Sets up one home-screen widget. onCreate reads the widget id from the launching intent and fills
 * the fields from that widget's stored settings, or from the defaults. Save writes them under keys
 * suffixed with the id, redraws the widget through WidgetProvider and returns RESULT_OK with the
 * id. loadWidgetPref and deleteTitlePref use the same preferences file and KEYS, so the index
 * order of KEYS and DEFAULTS fixes the layout of every settings array.
 */
package ru.galvelor.krasn.Elm327Chat;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Configuration of one home-screen widget: its shown name, formula
 * (command;expression[;accuracy]), text size and multi-frame flag, stored per widget id.
 */
public class WidgetConfigure extends AppCompatActivity {
    private static final String PREFS_NAME = "ru.galvelor.krasn.Elm327Chat.WidgetProvider";
    /**
     * Each key gets the widget id appended: for id 7 these are "name_7", "size_7", "formula_7" and
     * "multi_7".
     */
    private static final String[] KEYS = {"name_", "size_", "formula_", "multi_"};
    /**
     * The text size is stored as a string, and the flag as "Yes" or "No".
     */
    private static final String[] DEFAULTS = {"ELM327", "20", "", "No"};

    private int mAppWidgetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving without Save cancels the widget's placement.
        setResult(RESULT_CANCELED);
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // With no valid id there is no widget to configure, so the activity finishes with the
        // RESULT_CANCELED already set.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        setContentView(R.layout.widget_configure);
        final EditText name = findViewById(R.id.widget_name);
        final EditText formula = findViewById(R.id.widget_formula);
        final EditText textSize = findViewById(R.id.widget_text_size);
        final CheckBox multiFrame = findViewById(R.id.widget_multi_frame);
        String[] pref = loadWidgetPref(this, mAppWidgetId);
        name.setText(pref[0]);
        textSize.setText(pref[1]);
        formula.setText(pref[2]);
        // Only the exact string "Yes" checks the box.
        multiFrame.setChecked(pref[3].equals("Yes"));

        findViewById(R.id.widget_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = WidgetConfigure.this;
                // The order must match KEYS, because the loop below pairs values[i] with KEYS[i].
                String[] values = {name.getText().toString(), textSize.getText().toString(),
                        formula.getText().toString(),
                        multiFrame.isChecked() ? "Yes" : "No"};
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                for (int i = 0; i < KEYS.length; i++) editor.putString(KEYS[i] + mAppWidgetId, values[i]);
                editor.apply();
                // updateAppWidget takes name, formula, size and flag, so indexes 2 and 1 are
                // passed in that swapped order.
                WidgetProvider.updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId,
                        values[0], values[2], values[1], values[3]);
                Intent result = new Intent();
                // The widget host expects the same id back in a RESULT_OK intent.
                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /** The widget's settings: 0 name, 1 text size, 2 formula, 3 multi-frame flag "Yes"/"No". */
    static String[] loadWidgetPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String[] values = new String[KEYS.length];
        // A key that is missing yields its default, so a new widget shows "ELM327" at size 20 with
        // an empty formula.
        for (int i = 0; i < KEYS.length; i++) values[i] = prefs.getString(KEYS[i] + appWidgetId, DEFAULTS[i]);
        return values;
    }

    /** Removes the widget's settings. */
    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        for (String key : KEYS) editor.remove(key + appWidgetId);
        editor.apply();
    }
}
