/*
 * Shares a link built from myId. prepareDynamicLink asks Firebase Dynamic Links to shorten a link
 * made from the dynamic_link template, and on success sendDynamicLink shares it through an
 * ACTION_SEND intent. The app icon is attached as a PNG when getFileToShare can write one. Both
 * success and failure end by hiding the progress dialog of the calling activity, which must be a
 * BaseActivity.
 */
package com.talvodor.worldofsex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.activities.BaseActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtils {

    public static void prepareDynamicLink(final Activity activity, String myId) {


        // The dynamic_link resource is a format template filled with myId.
        String dynamicLink = String.format(activity.getString(R.string.dynamic_link), myId);
        String packageName = activity.getApplicationContext().getPackageName();

        // The fallback sends devices without the app to its Play Store page, built from this app's
        // package name.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(dynamicLink))
                .setDynamicLinkDomain(activity.getString(R.string.dynamic_link_app_domain))
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder(packageName)
                                .setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(activity, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            Uri shortLink = task.getResult().getShortLink();
                            sendDynamicLink(activity, shortLink);
                        } else {
                            // On failure only a toast is shown and the progress dialog is hidden;
                            // nothing is shared.
                            Toast.makeText(activity, R.string.stDynamicLinkCantBeShared, Toast.LENGTH_SHORT).show();
                            ((BaseActivity) activity).hideProgressDialog();
                        }
                    }
                });
    }

    private static void sendDynamicLink(Context context, Uri shortLink) {
        Bitmap bitmapIcon = BitmapUtils.decodeSampledBitmapFromResource(context, R.drawable.wol_icon, 100, 100);

        // A null uri means the PNG could not be written; the share then goes out as plain text
        // only.
        Uri imageToShare = getFileToShare(context, bitmapIcon);
        String message = String.format(context.getString(R.string.stDynamicLinkMessage), context.getString(R.string.app_name), shortLink);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        if (imageToShare != null) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageToShare);
        }

        shareIntent.setType(imageToShare != null ? "image/*" : "text/plain");
        // If no installed app handles ACTION_SEND, nothing starts, yet the progress dialog below
        // is still hidden.
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(shareIntent);
        }

        ((BaseActivity) context).hideProgressDialog();
    }

    private static Uri getFileToShare(Context context, Bitmap bitmap) {
        Uri imageUri;

        // This name is fixed, so each share overwrites the previous image.
        final String FILE_NAME = "shared_image.png";
        try {
            // getExternalFilesDir can return null when external storage is unavailable. The path
            // then becomes null/shared_image.png, the stream fails with an IOException and the
            // method returns null.
            File cachePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            FileOutputStream stream = new FileOutputStream(cachePath + "/" + FILE_NAME);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

            File theImage = new File(cachePath, FILE_NAME);

            // The authority must equal the one declared for the app's FileProvider, here the
            // package name plus .fileprovider, and the file's directory must be among that
            // provider's configured paths.
            imageUri = FileProvider.getUriForFile(
                    context, context.getApplicationContext().getPackageName() + ".fileprovider", theImage);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return imageUri;
    }
}
