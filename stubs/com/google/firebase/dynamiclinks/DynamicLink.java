/* Stand-in for Firebase Dynamic Links' DynamicLink and its builders (not served by any registry). */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class DynamicLink {
    private DynamicLink() {}

    public static final class Builder {
        private Uri link;
        private String domain;

        Builder() {}

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        /** Accepted and ignored: the link is only resolved in this process. */
        public Builder setAndroidParameters(AndroidParameters parameters) {
            return this;
        }

        /** Makes https://<domain>/<code> and remembers the long link behind it. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            final Uri longLink = link;
            final Uri shortLink = Uri.parse("https://" + domain + "/" + UUID.randomUUID().toString().substring(0, 8));
            return Tasks.call(new Handler(Looper.getMainLooper())::post, () -> {
                FirebaseDynamicLinks.LONG_LINKS.put(shortLink.toString(), longLink);
                return (ShortDynamicLink) () -> shortLink;
            });
        }
    }

    public static final class AndroidParameters {
        private AndroidParameters() {}

        public static final class Builder {
            /**
             * The package name and fallback URL are ignored in this stub, while Firebase's builder
             * adds them to the link's Android parameters.
             */
            public Builder(String packageName) {}

            public Builder setFallbackUrl(Uri fallbackUrl) {
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }
}
