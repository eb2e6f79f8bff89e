/*
 * Implements XUpdate's IUpdateHttpService on top of OkHttpUtils. download starts a GET tagged with
 * its own URL and passes path and md5 to a FileCallBack. It relays start, progress, error and
 * success events to the XUpdate callback. cancelDownload cancels requests by that same URL tag.
 */
package app.update;

import androidx.annotation.NonNull;

import java.io.File;

import com.xuexiang.xupdate.proxy.IUpdateHttpService;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import okhttp3.Call;
import okhttp3.Request;

public class FileDownloader implements IUpdateHttpService {
    public boolean enabled;

    public FileDownloader() {
        this(false);
    }

    public FileDownloader(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void download(@NonNull String url, @NonNull String path, @NonNull String md5, @NonNull IUpdateHttpService.DownloadCallback callback) {
        // The URL tag is what cancelDownload matches on, so two downloads of the same URL share a
        // tag and are cancelled together.
        OkHttpUtils.get().url(url).tag(url).build().execute(new FileCallBack(path, md5) {
            @Override
            public void inProgress(float progress, long total, int id) {
                callback.onProgress(progress, total);
            }

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                callback.onStart();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                callback.onError(e);
            }

            @Override
            public void onResponse(File response, int id) {
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public void cancelDownload(@NonNull String url) {
        OkHttpUtils.getInstance().cancelTag(url);
    }
}
