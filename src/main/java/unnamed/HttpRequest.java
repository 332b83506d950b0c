package unnamed;

import java.net.URL;

import okhttp3.Request;

/**
 * A GET request for one address, built as {@code new HttpRequest.Builder().url(url).build()};
 * it holds the OkHttp request that {@link HttpClient#newCall} runs.
 */
public final class HttpRequest {
    final Request request;

    HttpRequest(Request request) {
        this.request = request;
    }

    public static final class Builder {
        private final Request.Builder builder = new Request.Builder();

        public Builder url(URL url) {
            builder.url(url);
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(builder.build());
        }
    }
}
