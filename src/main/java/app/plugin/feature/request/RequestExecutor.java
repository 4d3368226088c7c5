/*
 * A Retrofit service with Gson conversion is built on first use and sends a GET to
 * theme/download_list carrying this app's package name. execute folds Retrofit's two callbacks
 * into the single ResponseCallback. Any HTTP answer passes the response and its parsed body. A
 * network or conversion failure passes two nulls. Because of the callback executor set below, both
 * paths reach the caller on the main thread.
 */
package app.plugin.feature.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.plugin.feature.network.callback.RequestCallbacks;

import com.ikeyboard.theme.glitter_marble.R;
import com.kikatech.theme.core.config.model.DownloadList;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.GsonProvider;
import com.bralerix.plugin.request.model.ResultData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Asks the theme backend (base URL from R.string.theme_base_url) for this app's download list.
 */
public class RequestExecutor {

    /**
     * Retrofit implements this interface at runtime. The query turns the path into
     * theme/download_list?package=<name>.
     */
    interface ThemeService {
        @GET("theme/download_list")
        Call<ResultData<DownloadList>> getDownloadList(@Query("package") String pkg);
    }

    /**
     * Built once and reused, guarded by getService's lock.
     */
    private static ThemeService service;

    /**
     * Synchronized, so threads calling at the same moment build only one service.
     */
    private static synchronized ThemeService getService() {
        if (service == null) {
            Context context = App.getAppContext();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            service = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.theme_base_url))
                    .addConverterFactory(GsonConverterFactory.create(GsonProvider.getInstance().getGson()))
                    // Answers on the main thread, as Retrofit does on a device; a plain JVM host
                    // would otherwise answer on OkHttp's thread.
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(ThemeService.class);
        }
        return service;
    }

    public static void execute(final RequestCallbacks.ResponseCallback<ResultData<DownloadList>> callback) {
        // enqueue runs the call asynchronously, and execute returns at once.
        getService().getDownloadList(App.getAppContext().getPackageName())
                .enqueue(new Callback<ResultData<DownloadList>>() {
                    @Override
                    public void onResponse(Call<ResultData<DownloadList>> call, Response<ResultData<DownloadList>> response) {
                        // For a non-2xx answer body() is null, so callers tell an HTTP error from
                        // success by the response code, not just by the body.
                        callback.onResponse(response, response.body());
                    }

                    @Override
                    public void onFailure(Call<ResultData<DownloadList>> call, Throwable t) {
                        // The Throwable is dropped. Callers see failure only as a null response.
                        callback.onResponse(null, null);
                    }
                });
    }
}
