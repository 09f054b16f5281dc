/*
 * Shows and hides a modal, full-screen loading dialog with a transparent background, whose content
 * is an inflated layout with a frame animation behind one image. show posts its work to the
 * activity's UI thread and builds the dialog lazily; dismiss and isShowing read the same two
 * fields. The context must be an AppCompatActivity, because show casts it.
 */
package com.talvodor.worldofsex.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talvodor.worldofsex.R;

public class LoadingWindow {
    private Context mContext;
    private Dialog mDialog;
    private AnimationDrawable mAnimation;

    public LoadingWindow(Context context) {
        mContext = context;
    }

    /**
     * Returns at once; the dialog only appears later, when the posted runnable runs.
     */
    public void show() {
        ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                // Nothing is built or shown for an activity that is already closing.
                if (!((AppCompatActivity) mContext).isFinishing()) {
                    // The dialog is built once and kept, so later calls only restart its
                    // animation and show it again.
                    if (mDialog == null) {
                        View view = LayoutInflater.from(mContext).inflate(
                                R.layout.view_custom_progress_dialog, null);
                        ImageView loadingImageView = view.findViewById(R.id.animation);
                        // The cast needs the animation view's background in that layout to be an
                        // animation drawable.
                        mAnimation = (AnimationDrawable) loadingImageView.getBackground();

                        mDialog = new Dialog(mContext);
                        // A failure here is only printed, and the dialog is still built.
                        try {
                            mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        mDialog.setContentView(view);
                        mDialog.setCanceledOnTouchOutside(false);
                        // Neither back presses nor outside touches close it, so only dismiss hides
                        // it.
                        mDialog.setCancelable(false);
                    }

                    mAnimation.start();
                    mDialog.show();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, not posted; if show's runnable has not run yet, mDialog is null
     * and nothing happens.
     */
    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (mAnimation != null && mAnimation.isRunning()) {
                mAnimation.stop();
            }
        }
    }

    public boolean isShowing() {
        // True only while the dialog is visible and its animation is still running.
        return mDialog != null && mDialog.isShowing() && mAnimation != null && mAnimation.isRunning();
    }
}
