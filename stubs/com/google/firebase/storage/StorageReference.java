/* Stand-in for Firebase Storage's StorageReference (not served by any registry): a path under the
   local storage folder. */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /**
     * Copies the bytes of a file URI here, on the main thread after this call returns. The download
     * URI carries a new token each time, as Firebase's do, so a replaced picture gets a new URL.
     */
    public UploadTask putFile(final Uri uri) {
        return new UploadTask(Tasks.call(new Handler(Looper.getMainLooper())::post, () -> {
            file.getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask.TaskSnapshot(Uri.fromFile(file).buildUpon()
                    .appendQueryParameter("token", UUID.randomUUID().toString()).build());
        }));
    }
}
