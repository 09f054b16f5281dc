/*
 * Shows a swipeable gallery of images given as URL strings, one page per list entry, inside the
 * supplied ViewPager. Each page is inflated on demand and its gesture image view is linked to the
 * pager. The image is filled through Utils.loadUrlIntoGlide and the page is added to the pager's
 * container; destroyItem later removes that same view.
 */
package com.talvodor.worldofsex.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.utils.EncryptUtils;
import com.talvodor.worldofsex.utils.Utils;

import java.util.List;

public class CustomPageAdapter3 extends PagerAdapter {
    private ViewPager vp;
    private Context ctx;
    private LayoutInflater mLayoutInflater;
    private List<String> theImages;

    public CustomPageAdapter3(ViewPager viewP, Context context, List<String> theImages) {
        this.vp = viewP;
        this.ctx = context;
        this.mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.theImages = theImages;
    }

    @Override
    public int getCount() {
        return theImages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key returned by instantiateItem is the inflated page itself, so a page matches its
        // key only by identity.
        return view == ((LinearLayout) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        View itemView = mLayoutInflater.inflate(R.layout.pager_item3, container, false);
        final GestureImageView imageView = itemView.findViewById(R.id.imageView);
        // Links the gesture controller to the pager so horizontal drags can move between panning
        // the image and changing pages.
        imageView.getController().enableScrollInViewPager(vp);

        // LOAD IMAGE WITH GLIDE
        Utils.loadUrlIntoGlide(ctx, EncryptUtils.urlToHashGlide(theImages.get(position)), theImages.get(position), imageView, false);

        // Inflating with attachToRoot false leaves the page detached, so it must be added here or
        // the pager would show nothing.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((LinearLayout) object);
    }
}
