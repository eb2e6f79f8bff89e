package app.update;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.galmevex.xpxt.model.comm.VersionInfo;
import com.xuexiang.xupdate.entity.UpdateEntity;

import app.api.SystemApi;
import app.network.RetrofitClient;
import app.parser.ResponseParser;
import app.listener.ApiObserver;
import app.mapper.ResponseMapper;
import h5.j_2;

public class UpdateChecker {

    public static o6.b updateDisposable = null;

    public static o6.b setUpdateDisposable(o6.b d) {
        updateDisposable = d;
        return d;
    }

    public static void checkUpdate(final Activity activity) {
        cancelUpdate();
        RetrofitClient.createService(SystemApi.class).getVersionDetail()
                .subscribeOn(i7.a_2.c())
                .map(ResponseMapper::extractBody)
                .map(ResponseParser::parseVersionInfo)
                .observeOn(n6.a_2.a())
                .subscribe(new ApiObserver<VersionInfo>(activity) {
                    @Override
                    public void onNext(@NonNull VersionInfo versionInfo) {
                        cancelUpdate();
                        if (versionInfo.hasNewVersion()) {
                            UpdateEntity updateEntity = new UpdateEntity();
                            updateEntity.F(true);
                            updateEntity.E(false);
                            updateEntity.I(true);
                            updateEntity.K(versionInfo.getVersionNumber());//版本号
                            updateEntity.D(versionInfo.getUploadPath());//地址
                            updateEntity.J("发现新版本，性能优化，修复已知问题");

                            j_2.g(activity)
                                    .b(false)
                                    .a()
                                    .g(updateEntity);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        cancelUpdate();
                    }

                    @Override
                    public void onSubscribe(o6.b d) {
                        setUpdateDisposable(d);
                    }
                });
    }

    public static void cancelUpdate() {
        if (updateDisposable != null && !updateDisposable.isDisposed()) {
            updateDisposable.dispose();
        }
        updateDisposable = null;
    }
}
