/*
 * Asks the server for version details and, when a newer version exists, shows a non-forced,
 * ignorable XUpdate prompt on the given Activity. The request runs on the io scheduler.
 * ResponseMapper unwraps the response body, ResponseParser turns it into a VersionInfo, and the
 * result is delivered on the main thread. One static updateDisposable tracks the request in
 * flight, so a new check cancels the previous one and cancelUpdate can stop it from elsewhere.
 */
package app.update;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.galmevex.xpxt.model.comm.VersionInfo;
import com.xuexiang.xupdate.entity.UpdateEntity;

import app.api.SystemApi;
import app.network.RetrofitClient;
import app.parser.ResponseParser;
import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import app.network.ResponseMapper;
import com.xuexiang.xupdate.XUpdate;

public class UpdateChecker {

    /**
     * Shared by all calls: onSubscribe sets it through setUpdateDisposable, and cancelUpdate
     * resets it to null.
     */
    public static io.reactivex.disposables.Disposable updateDisposable = null;

    public static io.reactivex.disposables.Disposable setUpdateDisposable(io.reactivex.disposables.Disposable d) {
        updateDisposable = d;
        return d;
    }

    public static void checkUpdate(final Activity activity) {
        // Cancelling first keeps at most one check alive. A second call made before the first
        // finishes disposes the first subscription.
        cancelUpdate();
        RetrofitClient.createService(SystemApi.class).getVersionDetail()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ResponseMapper::extract)
                .map(ResponseParser::parseVersionInfo)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<VersionInfo>(activity) {
                    @Override
                    public void onNext(@NonNull VersionInfo versionInfo) {
                        // The result has already arrived, so disposing and clearing the handle
                        // here marks the request finished, and a later cancelUpdate has nothing
                        // left to do.
                        cancelUpdate();
                        if (versionInfo.hasNewVersion()) {
                            UpdateEntity updateEntity = new UpdateEntity();
                            updateEntity.setHasUpdate(true);
                            updateEntity.setForce(false);
                            updateEntity.setIsIgnorable(true);
                            updateEntity.setVersionName(versionInfo.getVersionNumber());//版本号
                            updateEntity.setDownloadUrl(versionInfo.getUploadPath());//地址
                            updateEntity.setUpdateContent("发现新版本，性能优化，修复已知问题");

                            XUpdate.newBuild(activity)
                                    .isAutoMode(false)
                                    .build()
                                    .update(updateEntity);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Clearing the handle after the adapter's error handling means a failed
                        // check leaves nothing to cancel.
                        cancelUpdate();
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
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
