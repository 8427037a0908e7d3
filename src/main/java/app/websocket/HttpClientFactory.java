/*
 * Builds the REST side of the socket client from a SocketConfig. The result is an OkHttpClient
 * with the config's timeouts, an interceptor that adds headers, optional request logging, and a
 * Retrofit instance that uses Gson for bodies. createSocketApi goes through createRetrofit, and
 * each call builds a new client, so nothing is shared between configs.
 */
package app.websocket;

import com.elrilia.networkbroadcast.websocket.SocketApiService;
import com.elrilia.networkbroadcast.websocket.SocketConfig;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class HttpClientFactory {
    public static final HttpClientFactory INSTANCE = new HttpClientFactory();

    /**
     * BASIC level logs only request and response lines at debug level; any Authorization header
     * that gets printed is replaced by the redaction.
     */
    private final HttpLoggingInterceptor createLoggingInterceptor() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public final void log(String str) {
                Intrinsics.checkNotNullParameter(str, "it");
                SocketLogger.INSTANCE.debug("REST " + str);
            }
        });
        httpLoggingInterceptor.redactHeader("Authorization");
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return httpLoggingInterceptor;
    }

    public final Retrofit createRetrofit(final SocketConfig socketConfig) {
        Intrinsics.checkNotNullParameter(socketConfig, "config");
        // The key is read once here, while the headers map is read again on every request inside
        // the interceptor.
        final String apiKey = socketConfig.getApiKey();
        // Every request carries the configured headers plus the bearer token.
        OkHttpClient.Builder addInterceptor = new OkHttpClient.Builder().connectTimeout(socketConfig.getConnectTimeoutSec(), TimeUnit.SECONDS).readTimeout(socketConfig.getReadTimeoutSec(), TimeUnit.SECONDS).writeTimeout(socketConfig.getWriteTimeoutSec(), TimeUnit.SECONDS).addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Intrinsics.checkNotNullParameter(chain, "chain");
                Request.Builder newBuilder = chain.request().newBuilder();
                for (Map.Entry entry : socketConfig.getHeaders().entrySet()) {
                    // addHeader appends rather than replaces, so a configured header named
                    // Authorization is sent next to the bearer header.
                    newBuilder.addHeader((String) entry.getKey(), (String) entry.getValue());
                }
                newBuilder.addHeader("Authorization", "Bearer " + apiKey);
                return chain.proceed(newBuilder.build());
            }
        });
        // The logger is added after the header interceptor, so it sees requests that already carry
        // those headers.
        if (socketConfig.getEnableHttpLogging()) {
            addInterceptor.addInterceptor(INSTANCE.createLoggingInterceptor());
        }
        OkHttpClient build = addInterceptor.build();
        // Retrofit requires a base URL whose path ends with a slash, and build throws
        // IllegalArgumentException otherwise.
        Retrofit build2 = new Retrofit.Builder().baseUrl(socketConfig.getBaseUrl()).client(build).addConverterFactory(GsonConverterFactory.create()).build();
        Intrinsics.checkNotNullExpressionValue(build2, "build(...)");
        return build2;
    }

    public final SocketApiService createSocketApi(SocketConfig socketConfig) {
        Intrinsics.checkNotNullParameter(socketConfig, "config");
        Object create = createRetrofit(socketConfig).create(SocketApiService.class);
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        return (SocketApiService) create;
    }

    private HttpClientFactory() {
    }
}
