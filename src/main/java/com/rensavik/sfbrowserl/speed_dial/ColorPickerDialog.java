/*
 * Shows a grid of color swatches in an AlertDialog, reports the tapped color to an optional
 * listener and then closes. Callers set it up through newInstance or configure. Title and column
 * count go into the fragment arguments. The color array and the selection stay in fields and are
 * saved to the instance-state bundle so they survive recreation. updateAdapter builds the adapter
 * once the fragment is added and binds it only when the grid exists, so it is called from
 * onAttach, on restore, and after the grid is inflated. Each swatch is tinted by tintView, and the
 * selected color gets a highlighted cell background.
 */
package com.rensavik.sfbrowserl.speed_dial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.sfbrowserl.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerDialog extends DialogFragment {

    /**
     * May stay null, in which case a tap only dismisses the dialog.
     */
    protected OnColorSelectedListener listener;

    private ColorAdapter adapter;
    private GridView gridView;
    /**
     * Starts empty so onAttach builds no adapter until configure has supplied colors.
     */
    private int[] colors = {};
    /**
     * Matched by exact int equality against each swatch, so a value absent from colors highlights
     * no cell.
     */
    protected int selectedColor;
    private int initialSelection = 0;
    private final int itemLayout = R.layout.dash_grid_item_color;
    /**
     * Replaced by configure and, when the dialog is created, by the value stored in the arguments.
     */
    private int columns = 5;
    protected int titleResId = R.string.color_picker_default_title;

    public ColorPickerDialog() {
        // Empty constructor required for dialog fragment.
    }

    public static ColorPickerDialog newInstance() {
        return new ColorPickerDialog();
    }

    /**
     * Same as newInstance followed by configure; a titleResId of zero or less keeps the default
     * title.
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns) {
        final ColorPickerDialog colorPickerDialog = newInstance();
        colorPickerDialog.configure(titleResId, colors, selectedColor, columns);
        return colorPickerDialog;
    }

    /**
     * Builds a new arguments bundle each call, replacing any earlier one; onCreateDialog reads
     * these values back, so they override the fields.
     */
    public void setTitleAndColumns(int titleResId, int columns) {
        final Bundle bundle = new Bundle();
        bundle.putInt("title_id", titleResId);
        bundle.putInt("columns", columns);
        setArguments(bundle);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Call before the dialog is created, because the adapter copies colors only once, when it is
     * first built.
     */
    public void configure(int titleResId, int[] colors, int selectedColor, int columns) {
        this.colors = colors;
        this.columns = columns;
        this.selectedColor = selectedColor;
        // Non-positive ids are ignored and the default title string stays.
        if (titleResId > 0) {
            this.titleResId = titleResId;
        }
        setTitleAndColumns(this.titleResId, this.columns);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // With colors already configured the adapter can be built once attached, but gridView is
        // still null here, so binding waits for onCreateDialog.
        if (this.colors.length > 0) {
            updateAdapter();
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Null parent because the AlertDialog supplies the container through setView.
        final View view = inflater.inflate(R.layout.dash_dialog_colors, null);

        // Arguments win over the fields; a missing key reads as 0.
        if (getArguments() != null) {
            titleResId = getArguments().getInt("title_id");
            columns = getArguments().getInt("columns");
        }

        // On recreation the fields start at their defaults, so colors and selection come back from
        // the bundle. updateAdapter can build the adapter here but cannot bind it yet, since
        // gridView is still unset.
        if (savedInstanceState != null) {
            colors = savedInstanceState.getIntArray("colors");
            selectedColor = (Integer) savedInstanceState.getSerializable("selected_color");
            updateAdapter();
        }

        gridView = view.findViewById(R.id.color_grid);
        gridView.setNumColumns(columns);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int which, long id) {
                // The color comes from the adapter's own copy at the tapped position, and the
                // dialog closes whether or not a listener is set.
                if (listener != null) listener.onColorSelected(adapter.getColor(which));
                dismiss();
            }
        });

        // Binds now that gridView exists, building the adapter first if neither onAttach nor the
        // restore path did.
        updateAdapter();

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(titleResId)
                .create();
    }

    /**
     * The adapter is built only after the fragment is added and bound only once the grid is
     * inflated. It is never rebuilt, so its color list is fixed from its creation on.
     */
    private void updateAdapter() {
        if (isAdded() && adapter == null) {
            adapter = new ColorAdapter();
        }

        if (adapter != null && gridView != null) {
            adapter.setSelectedColor(selectedColor);
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection is boxed to Integer and stored as Serializable; onCreateDialog unboxes it
        // with a cast.
        outState.putIntArray("colors", colors);
        outState.putSerializable("selected_color", selectedColor);
    }

    /**
     * Item ids are the color values themselves, so equal colors share an id.
     */
    private class ColorAdapter extends BaseAdapter {

        private final List<Integer> colors;
        private int selectedColor;

        private ColorAdapter() {
            // Later changes to the outer colors field do not reach this list.
            this.colors = new ArrayList<>();

            for (final int color : ColorPickerDialog.this.colors) {
                this.colors.add(color);
            }
        }

        public int getCount() {
            return this.colors.size();
        }

        public Integer getItem(int position) {
            return getColor(position);
        }

        public Integer getColor(int position) {
            return this.colors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The color int widened to long; an opaque color has the sign bit set and gives a
            // negative id.
            return this.colors.get(position);
        }


        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Inflates only when no recycled view is offered. If the layout lacks color_view,
                // findViewById returns null and tintView changes nothing.
                convertView = LayoutInflater.from(getActivity()).inflate(ColorPickerDialog.this.itemLayout, parent, false);
            }

            int color = getColor(position);

            tintView(convertView.findViewById(R.id.color_view), color);

            // Both branches set the background, because recycled views may carry the highlight
            // from another position.
            convertView.setBackgroundColor(color == this.selectedColor ? 0x6633B5E5 : Color.TRANSPARENT);

            return convertView;
        }

        /**
         * Redraws only on change; the field starts at 0, so a first selection of 0 triggers no
         * notify, though setAdapter still draws the grid.
         */
        public void setSelectedColor(int color) {
            if (this.selectedColor != color) {
                this.selectedColor = color;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * An ImageView gets an oval GradientDrawable filled with the color and a 1dp border, a
     * TextView gets the color as its text color, and other views are left alone.
     */
    private static void tintView(View view, int color) {
        if (view instanceof ImageView) {
            ImageView swatch = (ImageView) view;
            Resources r = swatch.getContext().getResources();

            Drawable drawable = swatch.getDrawable();
            GradientDrawable swatchShapeDrawable;
            // An existing GradientDrawable is reused with its current shape; otherwise a new oval
            // is made.
            if (drawable != null && drawable instanceof GradientDrawable) {
                swatchShapeDrawable = (GradientDrawable) drawable;
            } else {
                swatchShapeDrawable = new GradientDrawable();
                swatchShapeDrawable.setShape(GradientDrawable.OVAL);
            }

            // Set swatch border color
            int swatchBorderColor = Color.rgb(
                    Color.red(color) * 192 / 256,
                    Color.green(color) * 192 / 256,
                    Color.blue(color) * 192 / 256);
            // Each border channel is scaled by 192/256 with integer division, e.g. red 200 becomes
            // 150 and 255 becomes 191; Color.rgb makes the border fully opaque whatever the input
            // alpha.
            swatchShapeDrawable.setColor(color);
            // One dip converted to pixels for this display and truncated, so a 3x screen gets a 3
            // px stroke.
            swatchShapeDrawable.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    r.getDisplayMetrics()), swatchBorderColor);

            swatch.setImageDrawable(swatchShapeDrawable);

        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    /**
     * A callback interface containing a single method, {@link #onColorSelected(int)}, which
     * is called when the user selects a color from the {@link ColorPickerDialog}.
     */
    public interface OnColorSelectedListener {
        /**
         * Called when the user selects a color from the {@link ColorPickerDialog}.
         *
         * @param color The color the user selected, defined as an ARGB integer.
         */
        void onColorSelected(int color);
    }
}
