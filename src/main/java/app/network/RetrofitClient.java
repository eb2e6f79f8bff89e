/*
 * Builds Retrofit instances that share one OkHttp client and one set of converter and call-adapter
 * factories, all held in static fields that the constructor fills. The eagerly created instance
 * runs that constructor when the class loads, so the application context must already be available
 * by then. createService is the usual entry point: it takes the shared instance, builds a new
 * Retrofit for ApiUrls.apiUrl and creates the service proxy from it.
 */
package app.network;

import com.galmevex.xpxt.application.XPXTApp;

import java.io.File;
import java.util.concurrent.TimeUnit;

import com.brinenix.hf.xpxt.net.convert.AppConverterFactory;
import com.brinenix.hf.xpxt.net.interceptor.CommRequestHeadInterceptor;
import com.brinenix.hf.xpxt.net.interceptor.HttpStatusErrorInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 描述： Retrofit类
 */
public class RetrofitClient {

    public static RxJava2CallAdapterFactory rxJavaCallAdapterFactory;

    public static ScalarsConverterFactory scalarsConverterFactory;

    public static GsonConverterFactory gsonConverterFactory;

    public static AppConverterFactory appConverterFactory;

    public static OkHttpClient okHttpClient;

    /**
     * Created at class load; constructing another RetrofitClient reassigns every static field,
     * replacing the shared client for all later builds.
     */
    public static final RetrofitClient instance = new RetrofitClient();

    /**
     * 构造方法，初始化网络组件
     */
    public RetrofitClient() {
        rxJavaCallAdapterFactory = RxJava2CallAdapterFactory.create();
        scalarsConverterFactory = ScalarsConverterFactory.create();
        gsonConverterFactory = GsonConverterFactory.create();
        appConverterFactory = AppConverterFactory.create();

        // Responses are cached in a "network" folder under the app cache directory, capped at 10 *
        // 1024 * 1024 = 10,485,760 bytes.
        final File baseFile = new File(XPXTApp.getAppContext().getCacheDir(), "network");
        final Cache cache = new Cache(baseFile, 10 * 1024 * 1024);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.cache(cache);

        // Interceptors run in the order added, so the header interceptor handles each request
        // before the status-error interceptor does.
        builder.addInterceptor(new CommRequestHeadInterceptor());
        builder.addInterceptor(new HttpStatusErrorInterceptor());

        okHttpClient = builder.build();
    }

    /**
     * 获取RetrofitClient
     *
     * @return RetrofitClient
     */
    public static RetrofitClient getInstance() {
        return instance;
    }

    /**
     * buildRetrofit
     *
     * @param baseUrl baseUrl
     * @return Retrofit
     */
    public final Retrofit buildRetrofit(String baseUrl) {
        // Retrofit tries converter factories in the order added, so the scalars one gets first
        // chance at each type, then AppConverterFactory, with Gson last as the general fallback.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(scalarsConverterFactory)
                .addConverterFactory(appConverterFactory)
                .addConverterFactory(gsonConverterFactory)
                .addCallAdapterFactory(rxJavaCallAdapterFactory)
                .build();
    }

    /**
     * createService
     *
     * @param service service
     * @param <T> t
     * @return 返回create(service)
     */
    public static <T> T createService(Class<T> service) {
        // A new Retrofit is built on every call; only the OkHttp client and the factories are
        // reused.
        return RetrofitClient.getInstance().buildRetrofit(ApiUrls.apiUrl).create(service);
    }
}
