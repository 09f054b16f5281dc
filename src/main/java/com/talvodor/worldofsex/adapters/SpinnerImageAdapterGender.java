/*
 * Feeds a gender spinner whose items are integer gender codes, with the first entry acting as a
 * prompt. Both the closed view and the drop-down rows use type_row. Position 0 shows the
 * stSelectYourGender text whatever its value, and every other position shows the string resource
 * that UserManager.getGenderName returns for the code. Only drop-down rows get the alternating
 * white and odd_row background.
 */
package com.talvodor.worldofsex.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.manager.UserManager;

import java.util.List;

public class SpinnerImageAdapterGender extends ArrayAdapter<Integer> {
    private Context ctx;

    /**
     * resource is passed to ArrayAdapter, but rows here are always inflated from type_row by the
     * overridden view methods.
     */
    public SpinnerImageAdapterGender(@NonNull Context context, int resource, @NonNull List<Integer> objects) {
        super(context, resource, objects);
        ctx = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView,
                                @NonNull ViewGroup parent) {
        return showDropDown(position, convertView, parent);
    }

    private View showDropDown(int position, View convertView, ViewGroup parent) {
        Integer gender = getItem(position);

        if (convertView == null) {
            if (parent == null)
                convertView = LayoutInflater.from(ctx).inflate(R.layout.type_row, null);
            else
                convertView = LayoutInflater.from(ctx).inflate(R.layout.type_row, parent, false);
        }

        TextView txtType = convertView.findViewById(R.id.tvType);

        // The prompt still needs a non-null item at position 0, because a null gender skips the
        // text update for that row.
        if (txtType != null && gender != null) {
            if (position == 0) {
                txtType.setText(R.string.stSelectYourGender);
            } else {
                txtType.setText(UserManager.getGenderName(gender));
            }
        }

        // Set on each call because recycled rows carry the color of their previous position;
        // position 0, the prompt, is white.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.odd_row));
        }

        return convertView;
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        Integer gender = getItem(position);

        if (convertView == null) {
            if (parent == null)
                convertView = LayoutInflater.from(ctx).inflate(R.layout.type_row, null);
            else
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.type_row, parent, false);
        }

        TextView txtType = convertView.findViewById(R.id.tvType);

        if (txtType != null && gender != null) {
            if (position == 0) {
                // The closed spinner shows the prompt until a position other than 0 is selected.
                txtType.setText(R.string.stSelectYourGender);
            } else {
                txtType.setText(UserManager.getGenderName(gender));
            }
        }

        return convertView;
    }
}
