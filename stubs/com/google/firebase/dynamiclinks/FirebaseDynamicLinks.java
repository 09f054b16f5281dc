/* Stand-in for Firebase Dynamic Links (a link service, not served by any registry): short links made
   here are kept in memory for the process and resolve back to their long links. */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    /** Long links by the short links made here. */
    static final Map<String, Uri> LONG_LINKS = new HashMap<>();

    private FirebaseDynamicLinks() {}

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * The link an opening intent carries: the long link behind a short link made here, else the
     * intent's data itself; null data when the intent has none.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        final Uri data = intent == null ? null : intent.getData();
        return Tasks.call(new Handler(Looper.getMainLooper())::post, () -> {
            if (data == null) return null;
            Uri link = LONG_LINKS.get(data.toString());
            return new PendingDynamicLinkData(link != null ? link : data);
        });
    }
}
