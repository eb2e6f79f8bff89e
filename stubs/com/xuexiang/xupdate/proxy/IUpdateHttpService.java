// Stand-in for XUpdate's com.xuexiang.xupdate.proxy.IUpdateHttpService (XUpdate is not served): the download members the app implements.
package com.xuexiang.xupdate.proxy;

import java.io.File;

public interface IUpdateHttpService {

    void download(String url, String path, String fileName, DownloadCallback callback);

    void cancelDownload(String url);

    interface DownloadCallback {
        void onStart();

        void onProgress(float progress, long total);

        void onSuccess(File file);

        void onError(Throwable throwable);
    }
}
