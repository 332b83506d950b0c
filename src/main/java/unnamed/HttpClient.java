package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The app's HTTP client, a thin layer over OkHttp: each builder setting is OkHttp's own, and
 * {@code newCall(request).execute().body().byteStream()} reads the answer. A reply that is not
 * 2xx fails the call with an IOException, so callers take their error path instead of reading
 * an error page as data.
 */
public final class HttpClient {
    private final OkHttpClient client;

    HttpClient(OkHttpClient client) {
        this.client = client;
    }

    public Call newCall(HttpRequest request) {
        return client.newCall(request.request);
    }

    public static final class Builder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        private boolean compression = true;

        public Builder retryOnFailure(boolean retry) {
            builder.retryOnConnectionFailure(retry);
            return this;
        }

        public Builder followRedirects(boolean follow) {
            builder.followRedirects(follow);
            return this;
        }

        /** OkHttp asks for gzip and unpacks it by itself; turned off, the request asks for identity. */
        public Builder enableCompression(boolean enable) {
            compression = enable;
            return this;
        }

        /** null leaves the choice to the system's ProxySelector. */
        public Builder setProxy(Proxy proxy) {
            builder.proxy(proxy);
            return this;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public HttpClient build() {
            final boolean gzip = compression;
            builder.addInterceptor(chain -> {
                Response response = chain.proceed(gzip ? chain.request()
                        : chain.request().newBuilder().header("Accept-Encoding", "identity").build());
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code() + " from " + response.request().url());
                }
                return response;
            });
            return new HttpClient(builder.build());
        }
    }
}
