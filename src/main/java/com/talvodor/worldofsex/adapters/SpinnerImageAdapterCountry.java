/*
 * Feeds a spinner with country profiles, showing each one's countryName in the type_row layout.
 * The closed spinner uses initView, while the open drop-down list uses showDropDown, which does
 * the same binding and also stripes rows white and odd_row by position. Recycled row views are
 * reused when given, and inflation happens only when convertView is null.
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
import com.talvodor.worldofsex.model.CountryProfile;

import java.util.List;

public class SpinnerImageAdapterCountry extends ArrayAdapter<CountryProfile> {
    private Context ctx;

    public SpinnerImageAdapterCountry(@NonNull Context context, @NonNull List<CountryProfile> objects) {
        super(context, 0, objects);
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

    /**
     * Row views are reused, so the background is set on every call for both even and odd
     * positions, and a recycled row never keeps its old stripe.
     */
    private View showDropDown(int position, View convertView, ViewGroup parent) {
        CountryProfile country = getItem(position);

        if (convertView == null) {
            // With no parent the layout is inflated without one, so the layout parameters of its
            // root are not applied.
            if (parent == null)
                convertView = LayoutInflater.from(ctx).inflate(R.layout.type_row, null);
            else
                convertView = LayoutInflater.from(ctx).inflate(R.layout.type_row, parent, false);
        }

        TextView txtType = convertView.findViewById(R.id.tvType);

        // A missing tvType view or a null item leaves whatever text the recycled row already had.
        if (txtType != null && country != null) {
            txtType.setText(country.countryName);
        }

        // Even positions are white and odd ones odd_row; for example, position 3 gets odd_row.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.odd_row));
        }

        return convertView;
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        CountryProfile country = getItem(position);

        if (convertView == null) {
            if (parent == null)
                convertView = LayoutInflater.from(ctx).inflate(R.layout.type_row, null);
            else
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.type_row, parent, false);
        }

        TextView txtType = convertView.findViewById(R.id.tvType);

        if (txtType != null && country != null) {
            txtType.setText(country.countryName);
        }

        return convertView;
    }
}
