/*
 * Lets the user edit eight speed-dial slots, each with a title, a URL and a circle color, stored
 * in the default shared preferences under keys suffixed 0 to 7. onCreate binds the views, and
 * loadSpeedDials fills the slot fields from preferences or from the SpeedDialStore defaults.
 * populateFields then copies those values into the edit fields and tints the circles. Text edits
 * and color picks clear the unchanged flag, and saveSpeedDials rejects any empty field, normalizes
 * the URLs and writes every slot. Leaving by back or up either finishes at once or first asks
 * whether to save, and the result intent carries whether any save succeeded.
 */
package com.rensavik.sfbrowserl.speed_dial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rensavik.sfbrowserl.InheritApplication;
import com.rensavik.sfbrowserl.R;

public class SpeedDialActivity extends AppCompatActivity {

    // VIEWS REQUIRED BY CLASS.
    private EditText titleEdit0, titleEdit1, titleEdit2, titleEdit3, titleEdit4, titleEdit5, titleEdit6, titleEdit7;
    /**
     * One URL field per slot; suffix n here matches titleEditn, the slot fields with suffix n and
     * the preference keys ending in n.
     */
    private EditText urlEdit0, urlEdit1, urlEdit2, urlEdit3, urlEdit4, urlEdit5, urlEdit6, urlEdit7;
    /**
     * Colored swatches for the slots; they are bound in populateFields, so they are null until it
     * first runs.
     */
    private View circleView0, circleView1, circleView2, circleView3, circleView4, circleView5, circleView6, circleView7;
    private Button saveButton;
    // CONSTANTS USED BY CLASS.
    final String [] defaultTitles = SpeedDialStore.defaultTitles;
    final String [] defaultUrls = SpeedDialStore.defaultUrls;
    final String [] defaultColors = SpeedDialStore.defaultColors;
    // VARIABLES REQUIRED BY CLASS.
    private String titleSlot0, titleSlot1, titleSlot2, titleSlot3, titleSlot4, titleSlot5, titleSlot6, titleSlot7;
    /**
     * Working copies of the slot values. They hold what was loaded or last saved, not the live
     * text, except after resetSpeedDials, which overwrites them before any save.
     */
    private String urlSlot0, urlSlot1, urlSlot2, urlSlot3, urlSlot4, urlSlot5, urlSlot6, urlSlot7;
    /**
     * anyFieldEmpty holds the result of the last checkFieldsEmpty call. unchanged stays true until
     * a text edit or color pick and returns to true only after a successful Save click.
     * resultChanged becomes true after any successful save, is never cleared, and is what the
     * caller receives.
     */
    private boolean anyFieldEmpty = false, unchanged = true, resultChanged = false;
    /**
     * Color strings such as #4285F4; unlike titles and URLs, these change as soon as a color is
     * picked, and the next save writes them.
     */
    private String colorSlot0, colorSlot1, colorSlot2, colorSlot3, colorSlot4, colorSlot5, colorSlot6, colorSlot7;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the inflated layout picks up this theme's attributes.
        setTheme(R.style.SideActivityTheme);
        setContentView(R.layout.speed_dial);

        saveButton = findViewById(R.id.saveBtn);
        saveButton.setClickable(false);

        urlEdit0 = findViewById(R.id.sd_et1);
        urlEdit1 = findViewById(R.id.sd_et2);
        urlEdit2 = findViewById(R.id.sd_et3);
        urlEdit3 = findViewById(R.id.sd_et4);
        urlEdit4 = findViewById(R.id.sd_et5);
        urlEdit5 = findViewById(R.id.sd_et6);
        urlEdit6 = findViewById(R.id.sd_et7);
        urlEdit7 = findViewById(R.id.sd_et8);

        titleEdit0 = findViewById(R.id.sd_et1_sub);
        titleEdit1 = findViewById(R.id.sd_et2_sub);
        titleEdit2 = findViewById(R.id.sd_et3_sub);
        titleEdit3 = findViewById(R.id.sd_et4_sub);
        titleEdit4 = findViewById(R.id.sd_et5_sub);
        titleEdit5 = findViewById(R.id.sd_et6_sub);
        titleEdit6 = findViewById(R.id.sd_et7_sub);
        titleEdit7 = findViewById(R.id.sd_et8_sub);

        // getSupportActionBar returns null when the theme provides no action bar; the resulting
        // exception is logged and the screen carries on without the up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.speed_dial_title);
        } catch (Exception e) {
            Log.d("Set actionbar", "" + e);
        }

        // Order matters: the slot fields must be loaded before populateFields reads them, and the
        // watchers are attached only afterwards so the initial setText calls do not mark the
        // screen as changed.
        updateSaveButton();
        loadSpeedDials();
        populateFields();

        // All sixteen fields share one watcher, so an edit in any of them marks the screen
        // changed.
        titleEdit0.addTextChangedListener(textWatcher);
        titleEdit1.addTextChangedListener(textWatcher);
        titleEdit2.addTextChangedListener(textWatcher);
        titleEdit3.addTextChangedListener(textWatcher);
        titleEdit4.addTextChangedListener(textWatcher);
        titleEdit5.addTextChangedListener(textWatcher);
        titleEdit6.addTextChangedListener(textWatcher);
        titleEdit7.addTextChangedListener(textWatcher);
        urlEdit0.addTextChangedListener(textWatcher);
        urlEdit1.addTextChangedListener(textWatcher);
        urlEdit2.addTextChangedListener(textWatcher);
        urlEdit3.addTextChangedListener(textWatcher);
        urlEdit4.addTextChangedListener(textWatcher);
        urlEdit5.addTextChangedListener(textWatcher);
        urlEdit6.addTextChangedListener(textWatcher);
        urlEdit7.addTextChangedListener(textWatcher);

        saveButton.setOnClickListener(this::onSaveClicked);
    }

    /**
     * Only a successful save clears the dirty state; when a field is empty the toast shows, the
     * edits are kept and the button stays black.
     */
    private void onSaveClicked(View view) {
        if (saveSpeedDials()) {
            saveButton.setClickable(false);
            unchanged = true;
            updateSaveButton();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow takes the same path as the back key, including the unsaved-changes prompt.
        if (id == android.R.id.home) {
            onExitRequested();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        onExitRequested();
    }

    //// METHODS THAT IMPLEMENT CLASS FUNCTIONALITY ////

    private void loadSpeedDials() {
        // Each key is a prefix plus the slot index, e.g. SPEED_DIAL_URL3 for slot 3. A missing key
        // falls back to the default at the same index, so a first run shows the SpeedDialStore
        // values. The if-chain routes index i to the matching slot fields.
        SharedPreferences settings
                = PreferenceManager.getDefaultSharedPreferences(InheritApplication.getContext());
        for (int i = 0; i != 8; i++) {
            if (i == 0) {
                titleSlot0 = settings.getString("SPEED_DIAL_TITLE" + i, defaultTitles[i]);
                urlSlot0 = settings.getString("SPEED_DIAL_URL" + i, defaultUrls[i]);
                colorSlot0 = settings.getString("SPEED_DIAL_COLOR" + i, defaultColors[i]);
            } else if (i == 1) {
                titleSlot1 = settings.getString("SPEED_DIAL_TITLE" + i, defaultTitles[i]);
                urlSlot1 = settings.getString("SPEED_DIAL_URL" + i, defaultUrls[i]);
                colorSlot1 = settings.getString("SPEED_DIAL_COLOR" + i, defaultColors[i]);
            } else if (i == 2) {
                titleSlot2 = settings.getString("SPEED_DIAL_TITLE" + i, defaultTitles[i]);
                urlSlot2 = settings.getString("SPEED_DIAL_URL" + i, defaultUrls[i]);
                colorSlot2 = settings.getString("SPEED_DIAL_COLOR" + i, defaultColors[i]);
            } else if (i == 3) {
                titleSlot3 = settings.getString("SPEED_DIAL_TITLE" + i, defaultTitles[i]);
                urlSlot3 = settings.getString("SPEED_DIAL_URL" + i, defaultUrls[i]);
                colorSlot3 = settings.getString("SPEED_DIAL_COLOR" + i, defaultColors[i]);
            } else if (i == 4) {
                titleSlot4 = settings.getString("SPEED_DIAL_TITLE" + i, defaultTitles[i]);
                urlSlot4 = settings.getString("SPEED_DIAL_URL" + i, defaultUrls[i]);
                colorSlot4 = settings.getString("SPEED_DIAL_COLOR" + i, defaultColors[i]);
            } else if (i == 5) {
                titleSlot5 = settings.getString("SPEED_DIAL_TITLE" + i, defaultTitles[i]);
                urlSlot5 = settings.getString("SPEED_DIAL_URL" + i, defaultUrls[i]);
                colorSlot5 = settings.getString("SPEED_DIAL_COLOR" + i, defaultColors[i]);
            } else if (i == 6) {
                titleSlot6 = settings.getString("SPEED_DIAL_TITLE" + i, defaultTitles[i]);
                urlSlot6 = settings.getString("SPEED_DIAL_URL" + i, defaultUrls[i]);
                colorSlot6 = settings.getString("SPEED_DIAL_COLOR" + i, defaultColors[i]);
            } else if (i == 7) {
                titleSlot7 = settings.getString("SPEED_DIAL_TITLE" + i, defaultTitles[i]);
                urlSlot7 = settings.getString("SPEED_DIAL_URL" + i, defaultUrls[i]);
                colorSlot7 = settings.getString("SPEED_DIAL_COLOR" + i, defaultColors[i]);
            }
        }
    }

    /**
     * Circle views are looked up here rather than in onCreate, so applyCircleColors and
     * bringViewsToFront must run after this point. When called from resetSpeedDials, the watchers
     * are already attached, so these setText calls mark the screen as changed.
     */
    private void populateFields() {
        titleEdit0.setText(titleSlot0);
        titleEdit1.setText(titleSlot1);
        titleEdit2.setText(titleSlot2);
        titleEdit3.setText(titleSlot3);
        titleEdit4.setText(titleSlot4);
        titleEdit5.setText(titleSlot5);
        titleEdit6.setText(titleSlot6);
        titleEdit7.setText(titleSlot7);

        urlEdit0.setText(urlSlot0);
        urlEdit1.setText(urlSlot1);
        urlEdit2.setText(urlSlot2);
        urlEdit3.setText(urlSlot3);
        urlEdit4.setText(urlSlot4);
        urlEdit5.setText(urlSlot5);
        urlEdit6.setText(urlSlot6);
        urlEdit7.setText(urlSlot7);

        circleView0 = findViewById(R.id.sd_1_circle);
        circleView1 = findViewById(R.id.sd_2_circle);
        circleView2 = findViewById(R.id.sd_3_circle);
        circleView3 = findViewById(R.id.sd_4_circle);
        circleView4 = findViewById(R.id.sd_5_circle);
        circleView5 = findViewById(R.id.sd_6_circle);
        circleView6 = findViewById(R.id.sd_7_circle);
        circleView7 = findViewById(R.id.sd_8_circle);

        applyCircleColors();
        bringViewsToFront();
    }

    private void applyCircleColors() {
        // mutate gives each copy its own state, so the filter set on one circle does not tint the
        // others loaded from the same resource. SRC_ATOP paints the slot color only where the
        // circle shape is drawn. Color.parseColor throws on a string it cannot read, so every
        // color slot must hold a form such as #4285F4.
        Drawable circleColor0 = getResources().getDrawable(R.drawable.sd_circle).mutate();
        circleColor0.setColorFilter(Color.parseColor(colorSlot0), PorterDuff.Mode.SRC_ATOP);

        Drawable circleColor1 = getResources().getDrawable(R.drawable.sd_circle).mutate();
        circleColor1.setColorFilter(Color.parseColor(colorSlot1), PorterDuff.Mode.SRC_ATOP);

        Drawable circleColor2 = getResources().getDrawable(R.drawable.sd_circle).mutate();
        circleColor2.setColorFilter(Color.parseColor(colorSlot2), PorterDuff.Mode.SRC_ATOP);

        Drawable circleColor3 = getResources().getDrawable(R.drawable.sd_circle).mutate();
        circleColor3.setColorFilter(Color.parseColor(colorSlot3), PorterDuff.Mode.SRC_ATOP);

        Drawable circleColor4 = getResources().getDrawable(R.drawable.sd_circle).mutate();
        circleColor4.setColorFilter(Color.parseColor(colorSlot4), PorterDuff.Mode.SRC_ATOP);

        Drawable circleColor5 = getResources().getDrawable(R.drawable.sd_circle).mutate();
        circleColor5.setColorFilter(Color.parseColor(colorSlot5), PorterDuff.Mode.SRC_ATOP);

        Drawable circleColor6 = getResources().getDrawable(R.drawable.sd_circle).mutate();
        circleColor6.setColorFilter(Color.parseColor(colorSlot6), PorterDuff.Mode.SRC_ATOP);

        Drawable circleColor7 = getResources().getDrawable(R.drawable.sd_circle).mutate();
        circleColor7.setColorFilter(Color.parseColor(colorSlot7), PorterDuff.Mode.SRC_ATOP);

        circleView0.setBackgroundDrawable(circleColor0);
        circleView1.setBackgroundDrawable(circleColor1);
        circleView2.setBackgroundDrawable(circleColor2);
        circleView3.setBackgroundDrawable(circleColor3);
        circleView4.setBackgroundDrawable(circleColor4);
        circleView5.setBackgroundDrawable(circleColor5);
        circleView6.setBackgroundDrawable(circleColor6);
        circleView7.setBackgroundDrawable(circleColor7);
    }

    private void finishWithResult() {
        // RESULT_OK is sent on every exit, so the caller has to read the boolean extra to learn
        // whether preferences were written.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SpeedDialActivity", resultChanged);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    //// KEEP VALUES FUNCTIONALITY ////

    private void onExitRequested() {
        // unchanged is true when nothing has been edited since opening or since the last
        // successful Save click.
        if (unchanged) {
            finishWithResult();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.asksave));
            // Positive saves and then leaves; negative leaves without saving. Because the dialog
            // is cancelable, dismissing it keeps the user on this screen with the edits intact.
            builder.setPositiveButton(getResources().getString(R.string.confirmexit), this::onExitConfirmed);
            builder.setNegativeButton(getResources().getString(R.string.cancelexit), this::onExitCancelled);
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Called when user chooses to save changes on leaving.
     */
    private void onExitConfirmed(DialogInterface dialog, int id) {
        // If validation fails, the toast appears and the activity stays open, although the dialog
        // has already closed.
        if (saveSpeedDials()){
            resultChanged = true;
            finishWithResult();
        }
    }

    /**
     * Called when user chooses to discard changes on leaving.
     */

    private void onExitCancelled(DialogInterface dialog, int id) {
        // This leaves preferences as they were after the last save and drops only the unsaved
        // edits. resultChanged still tells of an earlier Save.
        finishWithResult();
    }

    /**
     * Only switches the button on; making it non-clickable again is done by onSaveClicked, while
     * unchanged here only greys the text.
     */
    private void updateSaveButton(){
        if (unchanged) {
            saveButton.setTextColor(Color.parseColor("#A4A4A4"));
        } else {
            saveButton.setClickable(true);
            saveButton.setTextColor(Color.parseColor("#000000"));
        }
    }

    //// SAVE SETTINGS FUNCTIONALITY ////

    private boolean saveSpeedDials() {
        // Validation comes first, so a failed save leaves the slot fields and preferences exactly
        // as they were.
        checkFieldsEmpty();
        if (anyFieldEmpty){
            showEmptyFieldsToast();
            return false;
        }
        titleSlot0 = titleEdit0.getText().toString();
        titleSlot1 = titleEdit1.getText().toString();
        titleSlot2 = titleEdit2.getText().toString();
        titleSlot3 = titleEdit3.getText().toString();
        titleSlot4 = titleEdit4.getText().toString();
        titleSlot5 = titleEdit5.getText().toString();
        titleSlot6 = titleEdit6.getText().toString();
        titleSlot7 = titleEdit7.getText().toString();
        // guessUrl adds a scheme when the text lacks one, e.g. turning example.com into an http
        // address. The edit fields keep the text as typed; only the stored value is normalized.
        urlSlot0 = URLUtil.guessUrl(urlEdit0.getText().toString());
        urlSlot1 = URLUtil.guessUrl(urlEdit1.getText().toString());
        urlSlot2 = URLUtil.guessUrl(urlEdit2.getText().toString());
        urlSlot3 = URLUtil.guessUrl(urlEdit3.getText().toString());
        urlSlot4 = URLUtil.guessUrl(urlEdit4.getText().toString());
        urlSlot5 = URLUtil.guessUrl(urlEdit5.getText().toString());
        urlSlot6 = URLUtil.guessUrl(urlEdit6.getText().toString());
        urlSlot7 = URLUtil.guessUrl(urlEdit7.getText().toString());
        SharedPreferences settings
                = PreferenceManager.getDefaultSharedPreferences(InheritApplication.getContext());
        SharedPreferences.Editor editor = settings.edit();
        // Every slot is written on each save, including untouched ones.
        for (int i = 0; i != 8; i++) {
            if (i == 0) {
                editor.putString("SPEED_DIAL_TITLE" + i, titleSlot0);
                editor.putString("SPEED_DIAL_URL" + i, urlSlot0);
                editor.putString("SPEED_DIAL_COLOR" + i, colorSlot0);
                // The stored position always equals the slot index.
                editor.putInt("SPEED_DIAL_POSITION" + i, i);
                // A slot counts as user-defined when its normalized URL differs from the default
                // at that index; a title or color change alone leaves it false.
                editor.putBoolean("SPEED_USER_DEFINED" + i, !urlSlot0.equals(defaultUrls[i]));
            } else if (i == 1) {
                editor.putString("SPEED_DIAL_TITLE" + i, titleSlot1);
                editor.putString("SPEED_DIAL_URL" + i, urlSlot1);
                editor.putString("SPEED_DIAL_COLOR" + i, colorSlot1);
                editor.putInt("SPEED_DIAL_POSITION" + i, i);
                editor.putBoolean("SPEED_USER_DEFINED" + i, !urlSlot1.equals(defaultUrls[i]));
            } else if (i == 2) {
                editor.putString("SPEED_DIAL_TITLE" + i, titleSlot2);
                editor.putString("SPEED_DIAL_URL" + i, urlSlot2);
                editor.putString("SPEED_DIAL_COLOR" + i, colorSlot2);
                editor.putInt("SPEED_DIAL_POSITION" + i, i);
                editor.putBoolean("SPEED_USER_DEFINED" + i, !urlSlot2.equals(defaultUrls[i]));
            } else if (i == 3) {
                editor.putString("SPEED_DIAL_TITLE" + i, titleSlot3);
                editor.putString("SPEED_DIAL_URL" + i, urlSlot3);
                editor.putString("SPEED_DIAL_COLOR" + i, colorSlot3);
                editor.putInt("SPEED_DIAL_POSITION" + i, i);
                editor.putBoolean("SPEED_USER_DEFINED" + i, !urlSlot3.equals(defaultUrls[i]));
            } else if (i == 4) {
                editor.putString("SPEED_DIAL_TITLE" + i, titleSlot4);
                editor.putString("SPEED_DIAL_URL" + i, urlSlot4);
                editor.putString("SPEED_DIAL_COLOR" + i, colorSlot4);
                editor.putInt("SPEED_DIAL_POSITION" + i, i);
                editor.putBoolean("SPEED_USER_DEFINED" + i, !urlSlot4.equals(defaultUrls[i]));
            } else if (i == 5) {
                editor.putString("SPEED_DIAL_TITLE" + i, titleSlot5);
                editor.putString("SPEED_DIAL_URL" + i, urlSlot5);
                editor.putString("SPEED_DIAL_COLOR" + i, colorSlot5);
                editor.putInt("SPEED_DIAL_POSITION" + i, i);
                editor.putBoolean("SPEED_USER_DEFINED" + i, !urlSlot5.equals(defaultUrls[i]));
            } else if (i == 6) {
                editor.putString("SPEED_DIAL_TITLE" + i, titleSlot6);
                editor.putString("SPEED_DIAL_URL" + i, urlSlot6);
                editor.putString("SPEED_DIAL_COLOR" + i, colorSlot6);
                editor.putInt("SPEED_DIAL_POSITION" + i, i);
                editor.putBoolean("SPEED_USER_DEFINED" + i, !urlSlot6.equals(defaultUrls[i]));
            } else if (i == 7) {
                editor.putString("SPEED_DIAL_TITLE" + i, titleSlot7);
                editor.putString("SPEED_DIAL_URL" + i, urlSlot7);
                editor.putString("SPEED_DIAL_COLOR" + i, colorSlot7);
                editor.putInt("SPEED_DIAL_POSITION" + i, i);
                editor.putBoolean("SPEED_USER_DEFINED" + i, !urlSlot7.equals(defaultUrls[i]));
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads elsewhere in the app see the new values immediately.
        editor.apply();
        resultChanged = true;
        return true;
    }

    private void showEmptyFieldsToast(){
        Toast.makeText(this,getResources().getString(R.string.leftempty), Toast.LENGTH_SHORT).show();
    }

    private void checkFieldsEmpty(){
        // The flag is set if any one of the sixteen fields is empty; whitespace counts as content,
        // so a field holding only spaces passes.
        if(titleEdit0.getText().toString().isEmpty() || urlEdit0.getText().toString().isEmpty() ||
                titleEdit1.getText().toString().isEmpty() || urlEdit1.getText().toString().isEmpty() ||
                titleEdit2.getText().toString().isEmpty() || urlEdit2.getText().toString().isEmpty() ||
                titleEdit3.getText().toString().isEmpty() || urlEdit3.getText().toString().isEmpty() ||
                titleEdit4.getText().toString().isEmpty() || urlEdit4.getText().toString().isEmpty() ||
                titleEdit5.getText().toString().isEmpty() || urlEdit5.getText().toString().isEmpty() ||
                titleEdit6.getText().toString().isEmpty() || urlEdit6.getText().toString().isEmpty() ||
                titleEdit7.getText().toString().isEmpty() || urlEdit7.getText().toString().isEmpty()){
            anyFieldEmpty = true;
        } else {
            anyFieldEmpty = false;
        }
    }

    //// RESET SPEED DIALS FUNCTIONALITY ////

    public void resetSpeedDials(View v){
        // Resets only the in-memory slots, colors included; nothing reaches preferences until the
        // user saves, so leaving without saving keeps the stored values.
        for (int i = 0; i != 8; i++) {
            if (i == 0) {
                titleSlot0 = defaultTitles[i];
                urlSlot0 = defaultUrls[i];
                colorSlot0 = defaultColors[i];
            } else if (i == 1) {
                titleSlot1 = defaultTitles[i];
                urlSlot1 = defaultUrls[i];
                colorSlot1 = defaultColors[i];
            } else if (i == 2) {
                titleSlot2 = defaultTitles[i];
                urlSlot2 = defaultUrls[i];
                colorSlot2 = defaultColors[i];
            } else if (i == 3) {
                titleSlot3 = defaultTitles[i];
                urlSlot3 = defaultUrls[i];
                colorSlot3 = defaultColors[i];
            } else if (i == 4) {
                titleSlot4 = defaultTitles[i];
                urlSlot4 = defaultUrls[i];
                colorSlot4 = defaultColors[i];
            } else if (i == 5) {
                titleSlot5 = defaultTitles[i];
                urlSlot5 = defaultUrls[i];
                colorSlot5 = defaultColors[i];
            } else if (i == 6) {
                titleSlot6 = defaultTitles[i];
                urlSlot6 = defaultUrls[i];
                colorSlot6 = defaultColors[i];
            } else if (i == 7) {
                titleSlot7 = defaultTitles[i];
                urlSlot7 = defaultUrls[i];
                colorSlot7 = defaultColors[i];
            }
        }
        // Refilling the fields fires the watchers, which marks the screen changed and turns the
        // Save button black.
        populateFields();
    }

    //// COLOR PICKER FUNCTIONALITY ////

    public void chooseColor(final View view) {
        // The clicked view is captured in the listener so the chosen color goes to the matching
        // slot.
        ColorPickerDialog colorPicker = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                ColorPalette.Defaults.colors(this), 0, 5);
        colorPicker.setOnColorSelectedListener(selectedColor -> onColorSelected(view, selectedColor));
        colorPicker.show(getFragmentManager(), "dash");
    }

    private void onColorSelected(View view, int selectedColor) {
        Log.d("onColorSelected: ", selectedColor + "");
        // Masking with 0xFFFFFF drops the alpha byte, e.g. 0xFF4285F4 becomes #4285F4, which
        // Color.parseColor later reads as opaque.
        String hexColor = String.format("#%06X", (0xFFFFFF & selectedColor));
        // sd_1color maps to slot 0, and so on through sd_8color to slot 7; an id outside these
        // changes no slot but still marks the screen changed.
        if (view.getId() == R.id.sd_1color) {
            colorSlot0 = hexColor;
        } else if (view.getId() == R.id.sd_2color) {
            colorSlot1 = hexColor;
        } else if (view.getId() == R.id.sd_3color) {
            colorSlot2 = hexColor;
        } else if (view.getId() == R.id.sd_4color) {
            colorSlot3 = hexColor;
        } else if (view.getId() == R.id.sd_5color) {
            colorSlot4 = hexColor;
        } else if (view.getId() == R.id.sd_6color) {
            colorSlot5 = hexColor;
        } else if (view.getId() == R.id.sd_7color) {
            colorSlot6 = hexColor;
        } else if (view.getId() == R.id.sd_8color) {
            colorSlot7 = hexColor;
        }
        unchanged = false;
        updateSaveButton();
        // Repainting here previews the pick at once, though it reaches preferences only on the
        // next save.
        applyCircleColors();
    }

    private void bringViewsToFront() {
        // The circles are raised within their parents and given elevation 6, then the URL fields
        // get 7, so where a circle and a URL field overlap, the field draws on top.
        circleView0.bringToFront();
        circleView1.bringToFront();
        circleView2.bringToFront();
        circleView3.bringToFront();
        circleView4.bringToFront();
        circleView5.bringToFront();
        circleView6.bringToFront();
        circleView7.bringToFront();
        ViewCompat.setElevation(circleView0, 6.0F);
        ViewCompat.setElevation(circleView1, 6.0F);
        ViewCompat.setElevation(circleView2, 6.0F);
        ViewCompat.setElevation(circleView3, 6.0F);
        ViewCompat.setElevation(circleView4, 6.0F);
        ViewCompat.setElevation(circleView5, 6.0F);
        ViewCompat.setElevation(circleView6, 6.0F);
        ViewCompat.setElevation(circleView7, 6.0F);

        urlEdit0.bringToFront();
        urlEdit1.bringToFront();
        urlEdit2.bringToFront();
        urlEdit3.bringToFront();
        urlEdit4.bringToFront();
        urlEdit5.bringToFront();
        urlEdit6.bringToFront();
        urlEdit7.bringToFront();
        ViewCompat.setElevation(urlEdit0, 7.0F);
        ViewCompat.setElevation(urlEdit1, 7.0F);
        ViewCompat.setElevation(urlEdit2, 7.0F);
        ViewCompat.setElevation(urlEdit3, 7.0F);
        ViewCompat.setElevation(urlEdit4, 7.0F);
        ViewCompat.setElevation(urlEdit5, 7.0F);
        ViewCompat.setElevation(urlEdit6, 7.0F);
        ViewCompat.setElevation(urlEdit7, 7.0F);
    }

    /**
     * TextWatcher to enable save button when EditText changes.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit counts, even one that restores the original text, since nothing compares
            // against the loaded values.
            unchanged = false;
            updateSaveButton();
        }
    };
}
