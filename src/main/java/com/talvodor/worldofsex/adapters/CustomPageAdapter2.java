/*
 * Pages through a list of picture URLs, inflating pager_item2 per position and loading each with
 * Glide. The ViewPager reference is kept so a tap opens the fullscreen fragment at the pager's
 * current item rather than at the position the page was built for, and the context is cast to
 * FragmentActivity for the fragment transaction. The adapter adds and removes page views in the
 * container itself, and each page view is its own key object.
 */
package com.talvodor.worldofsex.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.fragments.FullImageFragment;
import com.talvodor.worldofsex.utils.EncryptUtils;
import com.talvodor.worldofsex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile's picture pager: one page per URL. A tap on a page opens FullImageFragment at
 * that page over the whole activity, which must be a FragmentActivity.
 */
public class CustomPageAdapter2 extends PagerAdapter {
    /**
     * Read on tap to choose the page the fullscreen view opens at.
     */
    private ViewPager vp;
    private Context ctx;
    private LayoutInflater mLayoutInflater;
    /**
     * Held by reference and read live by getCount, so its size must not change without
     * notifyDataSetChanged.
     */
    private List<String> theImages;

    public CustomPageAdapter2(ViewPager viewP, Context context, List<String> theImages) {
        this.vp = viewP;
        this.ctx = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.theImages = theImages;
    }

    @Override
    public int getCount() {
        return theImages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the inflated view itself, so identity comparison matches a page
        // to its key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.pager_item2, container, false);
        ImageView imageView = itemView.findViewById(R.id.imageView);
        // The hashed form of the URL and the URL itself are both passed, the hash serving Glide as
        // the key.
        Utils.loadUrlIntoGlide(ctx, EncryptUtils.urlToHashGlide(theImages.get(position)), theImages.get(position), imageView, false);
        // The fragment gets a copy of the list, and the back-stack entry lets the back button
        // remove it again.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, FullImageFragment.newInstance(new ArrayList<>(theImages), vp.getCurrentItem()))
                        .addToBackStack(null)
                        .commit();
            }
        });
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the view instantiateItem returned for this position.
        container.removeView((View) object);
    }
}
