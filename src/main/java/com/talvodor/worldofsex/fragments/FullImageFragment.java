/*
 * Shows a ViewPager of images taken from its arguments, built through newInstance so "images" and
 * "position" are present when onCreateView reads them. The close icon pops the back stack entry
 * that CustomPageAdapter2's tap pushed. onDestroyView then reports the pager's current page to the
 * activity when it implements ISelectedData.
 */
package com.talvodor.worldofsex.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.adapters.CustomPageAdapter3;

import java.util.ArrayList;

/**
 * Full-screen, zoomable pager of the profile's pictures. When it closes it hands its current
 * page to its activity through ISelectedData.
 */
public class FullImageFragment extends Fragment {

    /**
     * Implemented by the activity that shows this fragment.
     */
    public interface ISelectedData {
        void onSelectedData(int position);
    }

    /**
     * Kept so onDestroyView can read the page the user ended on.
     */
    private ViewPager vp;

    public static FullImageFragment newInstance(ArrayList<String> images, int position) {
        FullImageFragment fragment = new FullImageFragment();
        Bundle args = new Bundle();
        // Arguments are kept by the fragment manager when the fragment is re-created, unlike
        // constructor fields.
        args.putStringArrayList("images", images);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_full_image, container, false);
        vp = view.findViewById(R.id.vpFullImage);
        // getArguments() is set only by newInstance, which onCreateView relies on here.
        vp.setAdapter(new CustomPageAdapter3(vp, getActivity(), getArguments().getStringArrayList("images")));
        vp.setCurrentItem(getArguments().getInt("position"));
        view.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes this fragment as the back button would, which leads to onDestroyView and
                // its report.
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // An activity that does not implement the interface gets no report.
        if (getActivity() instanceof ISelectedData) {
            ((ISelectedData) getActivity()).onSelectedData(vp.getCurrentItem());
        }
        super.onDestroyView();
    }
}
