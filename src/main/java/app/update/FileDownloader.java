package app.update;

import androidx.annotation.NonNull;

import java.io.File;

import m5.e_2;

import f6.a_2;
import h6.b;
import okhttp3.Call;
import okhttp3.Request;

public class FileDownloader implements e_2 {
    public boolean enabled;

    public FileDownloader() {
        this(false);
    }

    public FileDownloader(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void a(@NonNull String url, @NonNull String path, @NonNull String md5, @NonNull e_2.a_2 callback) {
        a_2.c().b(url).a(url).d().b(new b(path, md5) {
            @Override
            public void a(float progress, long total, int id) {
                callback.a(progress, total);
            }

            @Override
            public void c(Request request, int id) {
                super.c(request, id);
                callback.onStart();
            }

            @Override
            public void d(Call call, Exception e, int id) {
                callback.onError(e);
            }

            @Override
            public void e(File response, int id) {
                callback.b(response);
            }
        });
    }

    @Override
    public void b(@NonNull String url) {
        a_2.e().a(url);
    }
}
