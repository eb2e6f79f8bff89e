// Stand-in for XUpdate's com.xuexiang.xupdate.UpdateManager (XUpdate is not served): Builder.isAutoMode/build and update(UpdateEntity).
package com.xuexiang.xupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;

import java.io.File;

/**
 * Skips entities without an update; otherwise it downloads at once in auto mode, or after the user
 * accepts a dialog that a forced update makes uncancellable. Files land in the app's Downloads or
 * cache directory.
 */
public class UpdateManager {
    final Context context;
    final boolean autoMode;

    UpdateManager(Builder builder) {
        this.context = builder.context;
        this.autoMode = builder.autoMode;
    }

    /**
     * Prompts for the version the entity describes (auto mode downloads at once). Accepting
     * hands the download url to the IUpdateHttpService given to XUpdate.init.
     */
    public void update(UpdateEntity entity) {
        if (entity == null || !entity.isHasUpdate()) {
            return;
        }
        if (autoMode) {
            download(entity);
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle("是否升级到" + entity.getVersionName() + "版本？")
                .setMessage(entity.getUpdateContent())
                .setPositiveButton("升级", (d, which) -> download(entity));
        if (!entity.isForce()) {
            dialog.setNegativeButton(entity.isIgnorable() ? "忽略此版本" : "取消", null);
        }
        dialog.setCancelable(!entity.isForce()).show();
    }

    void download(UpdateEntity entity) {
        IUpdateHttpService service = XUpdate.get().httpService;
        if (service == null) {
            return;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        String url = entity.getDownloadUrl();
        String name = url == null ? "update.apk" : url.substring(url.lastIndexOf('/') + 1);
        service.download(url, dir.getAbsolutePath(), name, new IUpdateHttpService.DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float progress, long total) {
            }

            @Override
            public void onSuccess(File file) {
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    public static class Builder {
        final Context context;
        boolean autoMode;

        Builder(Context context) {
            this.context = context;
        }

        public Builder isAutoMode(boolean autoMode) {
            this.autoMode = autoMode;
            return this;
        }

        public UpdateManager build() {
            return new UpdateManager(this);
        }
    }
}
