package app.plugin.feature.network.callback;

import retrofit2.Response;

public class RequestCallbacks {

    /**
     * A failure is told apart from an answer by the null response, not by the null body.
     */
    public interface ResponseCallback<T> {
        /**
         * The response and its body on an answer (the body may be null); both null on failure.
         */
        void onResponse(Response<T> response, T body);
    }
}
