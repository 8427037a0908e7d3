/*
 * Holds one immutable set of websocket connection settings and works out the URL and API key for
 * the chosen environment. Companion.fromAssets reads the networkbroadcast_websocket.properties
 * asset and falls back to built-in values for entries that are missing or cannot be parsed.
 * Builder.build then lays its own events, connect timeout and reconnect values over that result
 * through copy$default. getBaseUrl and getApiKey use a non-blank override first, otherwise take
 * the TEST or PROD value, and throw when the result is blank; validate runs the same checks but
 * collects their messages in a list. In both mask-taking members each bit stands for one argument
 * in declaration order, from 1 for environment up to 262144 for enableHttpLogging.
 */
package com.elrilia.networkbroadcast.websocket;

import app.websocket.SocketLogger;

import android.content.Context;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Connection settings for {@link NetworkSocketClient}. URLs, API keys, timeouts and reconnect
 * settings can be supplied by the networkbroadcast_websocket.properties asset.
 */
public final class SocketConfig {
    /**
     * Chooses between the test and prod URL and key whenever no non-blank override is set; equals
     * compares it by identity, which is exact for an enum.
     */
    private final SocketEnvironment environment;
    /**
     * Nullable; a non-null, non-blank value replaces testUrl or prodUrl in getBaseUrl, whatever
     * the environment.
     */
    private final String baseUrlOverride;
    private final Map headers;
    /**
     * Never null, but may be empty; validate reports an empty or blank value as an error.
     */
    private final String deviceId;
    private final String locationKey;
    private final List events;
    /**
     * Default test URL comes from the defaulting constructor; prodUrl has no built-in default and
     * stays "" unless the asset sets it.
     */
    private final String testUrl;
    private final String prodUrl;
    private final String testApiKey;
    private final String prodApiKey;
    /**
     * Nullable; a non-blank value is returned by getApiKey in place of testApiKey or prodApiKey.
     */
    private final String apiKeyOverride;
    private final long connectTimeoutSec;
    private final long readTimeoutSec;
    private final long writeTimeoutSec;
    private final long pingIntervalSec;
    private final int maxReconnectAttempts;
    private final long reconnectIntervalMs;
    private final int reconnectJitterPercent;
    private final boolean enableHttpLogging;
    public static final int MAX_BACKOFF_EXPONENT = 8;
    public static final SocketConfig.Companion Companion = new Companion((DefaultConstructorMarker)null);

    public SocketEnvironment getEnvironment() {
      return this.environment;
   }

    public Map<String, String> getHeaders() {
      return this.headers;
   }

    public String getDeviceId() {
      return this.deviceId;
   }

    public String getLocationKey() {
      return this.locationKey;
   }

    public List<String> getEvents() {
      return this.events;
   }

    public String getTestUrl() {
      return this.testUrl;
   }

    public long getConnectTimeoutSec() {
      return this.connectTimeoutSec;
   }

    public long getReadTimeoutSec() {
      return this.readTimeoutSec;
   }

    public long getWriteTimeoutSec() {
      return this.writeTimeoutSec;
   }

    public long getPingIntervalSec() {
      return this.pingIntervalSec;
   }

    public int getMaxReconnectAttempts() {
      return this.maxReconnectAttempts;
   }

    public long getReconnectIntervalMs() {
      return this.reconnectIntervalMs;
   }

    public int getReconnectJitterPercent() {
      return this.reconnectJitterPercent;
   }

    public boolean getEnableHttpLogging() {
      return this.enableHttpLogging;
   }

    /**
     * Checks only the parameters that must not be null; baseUrlOverride, locationKey and
     * apiKeyOverride may be null. Blank strings pass here and are rejected only later, by
     * getBaseUrl, getApiKey or validate.
     */
    public SocketConfig(SocketEnvironment environment, String baseUrlOverride, Map headers, String deviceId, String locationKey, List events, String testUrl, String prodUrl, String testApiKey, String prodApiKey, String apiKeyOverride, long connectTimeoutSec, long readTimeoutSec, long writeTimeoutSec, long pingIntervalSec, int maxReconnectAttempts, long reconnectIntervalMs, int reconnectJitterPercent, boolean enableHttpLogging) {
      super();
      Intrinsics.checkNotNullParameter(environment, "environment");
      Intrinsics.checkNotNullParameter(headers, "headers");
      Intrinsics.checkNotNullParameter(deviceId, "deviceId");
      Intrinsics.checkNotNullParameter(events, "events");
      Intrinsics.checkNotNullParameter(testUrl, "testUrl");
      Intrinsics.checkNotNullParameter(prodUrl, "prodUrl");
      Intrinsics.checkNotNullParameter(testApiKey, "testApiKey");
      Intrinsics.checkNotNullParameter(prodApiKey, "prodApiKey");
      this.environment = environment;
      this.baseUrlOverride = baseUrlOverride;
      this.headers = headers;
      this.deviceId = deviceId;
      this.locationKey = locationKey;
      this.events = events;
      this.testUrl = testUrl;
      this.prodUrl = prodUrl;
      this.testApiKey = testApiKey;
      this.prodApiKey = prodApiKey;
      this.apiKeyOverride = apiKeyOverride;
      this.connectTimeoutSec = connectTimeoutSec;
      this.readTimeoutSec = readTimeoutSec;
      this.writeTimeoutSec = writeTimeoutSec;
      this.pingIntervalSec = pingIntervalSec;
      this.maxReconnectAttempts = maxReconnectAttempts;
      this.reconnectIntervalMs = reconnectIntervalMs;
      this.reconnectJitterPercent = reconnectJitterPercent;
      this.enableHttpLogging = enableHttpLogging;
   }

    // Applies the default for every argument whose bit is set in mask.
    public SocketConfig(SocketEnvironment environment, String baseUrlOverride, Map headers, String deviceId, String locationKey, List events, String testUrl, String prodUrl, String testApiKey, String prodApiKey, String apiKeyOverride, long connectTimeoutSec, long readTimeoutSec, long writeTimeoutSec, long pingIntervalSec, int maxReconnectAttempts, long reconnectIntervalMs, int reconnectJitterPercent, boolean enableHttpLogging, int mask, DefaultConstructorMarker marker) {
      // Example: mask 2048 | 4096 = 6144 turns connectTimeoutSec and readTimeoutSec into 15 and 30
      // and keeps every other argument as passed, while mask 524287 sets all 19 bits and yields
      // the full default config (TEST, timeouts 15/30/30, ping 30, 10 attempts, 60000 ms, 10
      // percent jitter, logging off).
      this((mask & 1) != 0 ? SocketEnvironment.TEST : environment, (mask & 2) != 0 ? null : baseUrlOverride,
              (mask & 4) != 0 ? MapsKt.emptyMap() : headers, (mask & 8) != 0 ? "" : deviceId,
              (mask & 16) != 0 ? null : locationKey, (mask & 32) != 0 ? CollectionsKt.emptyList() : events,
              (mask & 64) != 0 ? "https://websockets-test.broadcast-host.example/" : testUrl,
              (mask & 128) != 0 ? "" : prodUrl, (mask & 256) != 0 ? "" : testApiKey,
              (mask & 512) == 0 ? prodApiKey : "", (mask & 1024) == 0 ? apiKeyOverride : null,
              (mask & 2048) != 0 ? 15L : connectTimeoutSec, (mask & 4096) != 0 ? 30L : readTimeoutSec,
              (mask & 8192) != 0 ? 30L : writeTimeoutSec, (mask & 16384) == 0 ? pingIntervalSec : 30L,
              (mask & 32768) != 0 ? 10 : maxReconnectAttempts, (mask & 65536) != 0 ? 60000L : reconnectIntervalMs,
              (mask & 131072) == 0 ? reconnectJitterPercent : 10, (mask & 262144) != 0 ? false : enableHttpLogging);
   }

    /**
     * Works in two steps: a non-null, non-blank apiKeyOverride wins; otherwise the key of the
     * current environment is taken. A blank result, such as an unset prodApiKey with environment
     * PROD, throws IllegalArgumentException instead of returning an empty key.
     */
    public String getApiKey() {
      String resolved;
      resolve: {
         String key = this.apiKeyOverride;
         if (key != null) {
            // A whitespace-only override such as "  " counts as unset and falls through to the
            // environment key.
            if (!StringsKt.isBlank((CharSequence)key)) {
               resolved = key;
               break resolve;
            }
         }

         switch (this.environment) {
            case TEST:
               resolved = this.testApiKey;
               break;
            case PROD:
               resolved = this.prodApiKey;
               break;
            // Reached only if the enum has a constant not handled by the cases above.
            default:
               throw new NoWhenBranchMatchedException();
         }
      }

      String fromEnv = resolved;
      if (StringsKt.isBlank((CharSequence)fromEnv)) {
         String message = "No API key configured for environment " + this.environment + " (see networkbroadcast_websocket.properties)";
         throw new IllegalArgumentException(message.toString());
      } else {
         return fromEnv;
      }
   }

    public String getBaseUrl() {
      String resolved;
      resolve: {
         String url = this.baseUrlOverride;
         if (url != null) {
            if (!StringsKt.isBlank((CharSequence)url)) {
               resolved = url;
               break resolve;
            }
         }

         switch (this.environment) {
            case TEST:
               resolved = this.testUrl;
               break;
            case PROD:
               resolved = this.prodUrl;
               break;
            default:
               throw new NoWhenBranchMatchedException();
         }
      }

      String fromEnv = resolved;
      // Blank means missing here: an unset prodUrl with environment PROD and no override throws,
      // and validate turns that into an error message.
      if (StringsKt.isBlank((CharSequence)fromEnv)) {
         String message = "No URL configured for environment " + this.environment + " (see networkbroadcast_websocket.properties)";
         throw new IllegalArgumentException(message.toString());
      } else {
         return !StringsKt.endsWith(fromEnv, "/", false) ? fromEnv + "/" : fromEnv;
      }
   }

    public String getNormalizedBaseUrl() {
      return StringsKt.trimEnd(this.getBaseUrl(), '/');
   }

    /**
     * Reports all problems at once instead of stopping at the first. An empty list means deviceId
     * is set, the base URL parses as an http or https URI with a host, and an API key resolves.
     * Failures thrown by getBaseUrl and getApiKey are caught and turned into messages, so a caller
     * can show them together.
     */
    public List validate() {
      List errors = new ArrayList();
      if (StringsKt.isBlank((CharSequence)this.deviceId)) {
         errors.add("deviceId is required");
      }

      // getBaseUrl is called inside this try, so a missing URL reaches the catch and its
      // IllegalArgumentException message is recorded; a malformed URL gets there the same way
      // through URISyntaxException.
      try {
         URI uri = new URI(this.getBaseUrl());
         List allowedSchemes = CollectionsKt.listOf(new String[]{"http", "https"});
         String rawScheme = uri.getScheme();
         String scheme;
         if (rawScheme != null) {
            // Locale.ROOT keeps the lowering independent of the device locale, so "HTTPS" matches
            // "https".
            scheme = rawScheme.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(scheme, "toLowerCase(...)");
         } else {
            scheme = null;
         }

         checkHost: {
            // A null scheme, as in a relative URL like "host/path", is not in the list and fails
            // this check.
            boolean schemeAllowed = CollectionsKt.contains(allowedSchemes, scheme);
            if (schemeAllowed) {
               String host = uri.getHost();
               // An opaque URI like "http:foo" parses but has a null host, so it is rejected as
               // well.
               if (host != null && !StringsKt.isBlank((CharSequence)host)) {
                  break checkHost;
               }
            }

            errors.add("URL for " + this.environment + " must be http(s) with a host");
         }
      } catch (Exception e) {
         String message = e.getMessage();
         if (message == null) {
            // Falls back to a generic message when the exception carries none.
            message = "invalid URL for " + this.environment;
         }

         errors.add(message);
      }

      try {
         // Called only for its check; the resolved key is thrown away.
         this.getApiKey();
      } catch (IllegalArgumentException e) {
         String message = e.getMessage();
         if (message == null) {
            message = "invalid API key for " + this.environment;
         }

         errors.add(message);
      }

      return errors;
   }

    /**
     * Applies the same null checks as the constructor and returns a new instance, leaving the
     * receiver unchanged.
     */
    public SocketConfig copy(SocketEnvironment environment, String baseUrlOverride, Map headers, String deviceId, String locationKey, List events, String testUrl, String prodUrl, String testApiKey, String prodApiKey, String apiKeyOverride, long connectTimeoutSec, long readTimeoutSec, long writeTimeoutSec, long pingIntervalSec, int maxReconnectAttempts, long reconnectIntervalMs, int reconnectJitterPercent, boolean enableHttpLogging) {
      Intrinsics.checkNotNullParameter(environment, "environment");
      Intrinsics.checkNotNullParameter(headers, "headers");
      Intrinsics.checkNotNullParameter(deviceId, "deviceId");
      Intrinsics.checkNotNullParameter(events, "events");
      Intrinsics.checkNotNullParameter(testUrl, "testUrl");
      Intrinsics.checkNotNullParameter(prodUrl, "prodUrl");
      Intrinsics.checkNotNullParameter(testApiKey, "testApiKey");
      Intrinsics.checkNotNullParameter(prodApiKey, "prodApiKey");
      return new SocketConfig(environment, baseUrlOverride, headers, deviceId, locationKey, events, testUrl, prodUrl, testApiKey, prodApiKey, apiKeyOverride, connectTimeoutSec, readTimeoutSec, writeTimeoutSec, pingIntervalSec, maxReconnectAttempts, reconnectIntervalMs, reconnectJitterPercent, enableHttpLogging);
   }

    // Copies the config, keeping the current value of every argument whose bit is set in mask.
    public static SocketConfig copy$default(SocketConfig config, SocketEnvironment environment, String baseUrlOverride, Map headers, String deviceId, String locationKey, List events, String testUrl, String prodUrl, String testApiKey, String prodApiKey, String apiKeyOverride, long connectTimeoutSec, long readTimeoutSec, long writeTimeoutSec, long pingIntervalSec, int maxReconnectAttempts, long reconnectIntervalMs, int reconnectJitterPercent, boolean enableHttpLogging, int mask, Object marker) {
      // Example: mask 1 | 8 = 9 keeps environment and deviceId from config and takes every other
      // value from the arguments, so any null or zero placeholder whose bit is clear ends up in
      // the copy.
      if ((mask & 1) != 0) {
         environment = config.environment;
      }

      if ((mask & 2) != 0) {
         baseUrlOverride = config.baseUrlOverride;
      }

      if ((mask & 4) != 0) {
         headers = config.headers;
      }

      if ((mask & 8) != 0) {
         deviceId = config.deviceId;
      }

      if ((mask & 16) != 0) {
         locationKey = config.locationKey;
      }

      if ((mask & 32) != 0) {
         events = config.events;
      }

      if ((mask & 64) != 0) {
         testUrl = config.testUrl;
      }

      if ((mask & 128) != 0) {
         prodUrl = config.prodUrl;
      }

      if ((mask & 256) != 0) {
         testApiKey = config.testApiKey;
      }

      if ((mask & 512) != 0) {
         prodApiKey = config.prodApiKey;
      }

      if ((mask & 1024) != 0) {
         apiKeyOverride = config.apiKeyOverride;
      }

      if ((mask & 2048) != 0) {
         connectTimeoutSec = config.connectTimeoutSec;
      }

      if ((mask & 4096) != 0) {
         readTimeoutSec = config.readTimeoutSec;
      }

      if ((mask & 8192) != 0) {
         writeTimeoutSec = config.writeTimeoutSec;
      }

      if ((mask & 16384) != 0) {
         pingIntervalSec = config.pingIntervalSec;
      }

      if ((mask & 32768) != 0) {
         maxReconnectAttempts = config.maxReconnectAttempts;
      }

      if ((mask & 65536) != 0) {
         reconnectIntervalMs = config.reconnectIntervalMs;
      }

      if ((mask & 131072) != 0) {
         reconnectJitterPercent = config.reconnectJitterPercent;
      }

      if ((mask & 262144) != 0) {
         enableHttpLogging = config.enableHttpLogging;
      }

      return config.copy(environment, baseUrlOverride, headers, deviceId, locationKey, events, testUrl, prodUrl, testApiKey, prodApiKey, apiKeyOverride, connectTimeoutSec, readTimeoutSec, writeTimeoutSec, pingIntervalSec, maxReconnectAttempts, reconnectIntervalMs, reconnectJitterPercent, enableHttpLogging);
   }

    @Override
    public String toString() {
      return "SocketConfig(environment=" + this.environment + ", baseUrlOverride=" + this.baseUrlOverride + ", headers=" + this.headers + ", deviceId=" + this.deviceId + ", locationKey=" + this.locationKey + ", events=" + this.events + ", testUrl=" + this.testUrl + ", prodUrl=" + this.prodUrl + ", testApiKey=" + this.testApiKey + ", prodApiKey=" + this.prodApiKey + ", apiKeyOverride=" + this.apiKeyOverride + ", connectTimeoutSec=" + this.connectTimeoutSec + ", readTimeoutSec=" + this.readTimeoutSec + ", writeTimeoutSec=" + this.writeTimeoutSec + ", pingIntervalSec=" + this.pingIntervalSec + ", maxReconnectAttempts=" + this.maxReconnectAttempts + ", reconnectIntervalMs=" + this.reconnectIntervalMs + ", reconnectJitterPercent=" + this.reconnectJitterPercent + ", enableHttpLogging=" + this.enableHttpLogging + ")";
   }

    @Override
    public int hashCode() {
      // Combines all 19 fields in declaration order with the multiply-by-31 scheme; the three
      // nullable strings add 0 when null, which matches equals comparing the same fields.
      int result = this.environment.hashCode();
      result = result * 31 + (this.baseUrlOverride == null ? 0 : this.baseUrlOverride.hashCode());
      result = result * 31 + this.headers.hashCode();
      result = result * 31 + this.deviceId.hashCode();
      result = result * 31 + (this.locationKey == null ? 0 : this.locationKey.hashCode());
      result = result * 31 + this.events.hashCode();
      result = result * 31 + this.testUrl.hashCode();
      result = result * 31 + this.prodUrl.hashCode();
      result = result * 31 + this.testApiKey.hashCode();
      result = result * 31 + this.prodApiKey.hashCode();
      result = result * 31 + (this.apiKeyOverride == null ? 0 : this.apiKeyOverride.hashCode());
      result = result * 31 + Long.hashCode(this.connectTimeoutSec);
      result = result * 31 + Long.hashCode(this.readTimeoutSec);
      result = result * 31 + Long.hashCode(this.writeTimeoutSec);
      result = result * 31 + Long.hashCode(this.pingIntervalSec);
      result = result * 31 + this.maxReconnectAttempts;
      result = result * 31 + Long.hashCode(this.reconnectIntervalMs);
      result = result * 31 + this.reconnectJitterPercent;
      result = result * 31 + Boolean.hashCode(this.enableHttpLogging);
      return result;
   }

    @Override
    public boolean equals(Object other) {
      // Returns at the first field that differs; headers and events use their own equals, so maps
      // or lists with the same contents count as equal.
      if (this == other) {
         return true;
      } else if (!(other instanceof SocketConfig)) {
         return false;
      } else {
         SocketConfig that = (SocketConfig)other;
         if (this.environment != that.environment) {
            return false;
         } else if (!Intrinsics.areEqual(this.baseUrlOverride, that.baseUrlOverride)) {
            return false;
         } else if (!Intrinsics.areEqual(this.headers, that.headers)) {
            return false;
         } else if (!Intrinsics.areEqual(this.deviceId, that.deviceId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.locationKey, that.locationKey)) {
            return false;
         } else if (!Intrinsics.areEqual(this.events, that.events)) {
            return false;
         } else if (!Intrinsics.areEqual(this.testUrl, that.testUrl)) {
            return false;
         } else if (!Intrinsics.areEqual(this.prodUrl, that.prodUrl)) {
            return false;
         } else if (!Intrinsics.areEqual(this.testApiKey, that.testApiKey)) {
            return false;
         } else if (!Intrinsics.areEqual(this.prodApiKey, that.prodApiKey)) {
            return false;
         } else if (!Intrinsics.areEqual(this.apiKeyOverride, that.apiKeyOverride)) {
            return false;
         } else if (this.connectTimeoutSec != that.connectTimeoutSec) {
            return false;
         } else if (this.readTimeoutSec != that.readTimeoutSec) {
            return false;
         } else if (this.writeTimeoutSec != that.writeTimeoutSec) {
            return false;
         } else if (this.pingIntervalSec != that.pingIntervalSec) {
            return false;
         } else if (this.maxReconnectAttempts != that.maxReconnectAttempts) {
            return false;
         } else if (this.reconnectIntervalMs != that.reconnectIntervalMs) {
            return false;
         } else if (this.reconnectJitterPercent != that.reconnectJitterPercent) {
            return false;
         } else {
            return this.enableHttpLogging == that.enableHttpLogging;
         }
      }
   }

    /**
     * Collects caller choices and turns them into a SocketConfig only in build(), which reads the
     * properties asset through context.
     */
    public static final class Builder {
        private final Context context;
        private SocketEnvironment environment;
        private String deviceId;
        private String locationKey;
        private String baseUrlOverride;
        private String apiKeyOverride;
        private Map headers;
        private List events;
        /**
         * The boxed Long and Integer fields use null to mean not set, and build() then takes the
         * asset or default value.
         */
        private Long connectTimeoutSec;
        private Integer maxReconnectAttempts;
        private Long reconnectIntervalMs;
        private Integer reconnectJitterPercent;
        private boolean enableHttpLogging;

        /**
         * Starts from TEST, an empty deviceId, an empty header map and an empty event list, so
         * build() works with no setter calls, though validate on the result then reports the
         * missing deviceId.
         */
        public Builder(Context context) {
            super();
            Intrinsics.checkNotNullParameter(context, "context");
            this.context = context;
            this.environment = SocketEnvironment.TEST;
            this.deviceId = "";
            this.headers = new LinkedHashMap();
            this.events = CollectionsKt.emptyList();
         }

        public final SocketConfig.Builder setEnvironment(SocketEnvironment environment) {
            Intrinsics.checkNotNullParameter(environment, "environment");
            this.environment = environment;
            return this;
         }

        /**
         * A null or blank value leaves the environment URL in effect, because getBaseUrl ignores
         * blank overrides.
         */
        public final SocketConfig.Builder setBaseUrlOverride(String baseUrl) {
            this.baseUrlOverride = baseUrl;
            return this;
         }

        /**
         * A null or blank value leaves the environment key in effect, because getApiKey ignores
         * blank overrides.
         */
        public final SocketConfig.Builder setApiKeyOverride(String apiKey) {
            this.apiKeyOverride = apiKey;
            return this;
         }

        public final SocketConfig.Builder setDeviceId(String deviceId) {
            // Null is stored as "" because SocketConfig does not accept a null deviceId; validate
            // later reports the empty value.
            this.deviceId = deviceId == null ? "" : deviceId;
            return this;
         }

        public final SocketConfig.Builder setLocationKey(String locationKey) {
            this.locationKey = locationKey;
            return this;
         }

        /**
         * Overrides ws.connectTimeoutSec from the asset; the value is applied after loading, in
         * build(), not passed to fromAssets.
         */
        public final SocketConfig.Builder setConnectTimeoutSec(long timeoutSec) {
            this.connectTimeoutSec = timeoutSec;
            return this;
         }

        public final SocketConfig.Builder setEnableHttpLogging(boolean enable) {
            this.enableHttpLogging = enable;
            return this;
         }

        /**
         * Mask 292831 = 524287 − 32 − 2048 − 32768 − 65536 − 131072. It keeps every field of base
         * except events, connectTimeoutSec, maxReconnectAttempts, reconnectIntervalMs and
         * reconnectJitterPercent, which come from below. The placeholder false is ignored, because
         * the logging flag comes from base.
         */
        public final SocketConfig build() {
            // fromAssets runs first so that base holds the asset or default timeouts and reconnect
            // settings, which the null checks below use as fallbacks.
            SocketConfig base = SocketConfig.Companion.fromAssets(this.context, this.environment, MapsKt.toMap(this.headers), this.baseUrlOverride, this.deviceId, this.locationKey, this.apiKeyOverride, this.enableHttpLogging);
            List events = this.events;
            Long connect = this.connectTimeoutSec;
            // Example: after setConnectTimeoutSec(5), connectSec is 5; without it the asset value
            // is used, or 15 when the asset has no usable entry.
            long connectSec = connect != null ? connect : base.getConnectTimeoutSec();
            Integer attempts = this.maxReconnectAttempts;
            int maxAttempts = attempts != null ? attempts : base.getMaxReconnectAttempts();
            Long interval = this.reconnectIntervalMs;
            long intervalMs = interval != null ? interval : base.getReconnectIntervalMs();
            Integer jitter = this.reconnectJitterPercent;
            // events always comes from this builder because bit 32 is clear in the mask; the zero
            // read, write and ping placeholders are ignored because their bits are set.
            return SocketConfig.copy$default(base, (SocketEnvironment)null, (String)null, (Map)null, (String)null, (String)null, events, (String)null, (String)null, (String)null, (String)null, (String)null, connectSec, 0L, 0L, 0L, maxAttempts, intervalMs, jitter != null ? jitter : base.getReconnectJitterPercent(), false, 292831, (Object)null);
         }
   }

    /**
     * Stateless holder for fromAssets and its parsing helper.
     */
    public static final class Companion {
        /**
         * Returns defaultValue when the key is missing, blank or not a whole number in long range;
         * surrounding whitespace is trimmed first, so "  45 " gives 45, while "45s" or "4.5" gives
         * the default.
         */
        private final long readLongProperty(Properties properties, String key, long defaultValue) {
            String raw = properties.getProperty(key);
            long result = defaultValue;
            if (raw != null) {
                String trimmed = StringsKt.trim((CharSequence)raw).toString();
                if (trimmed != null) {
                    Long parsed = StringsKt.toLongOrNull(trimmed);
                    if (parsed != null) {
                        result = parsed;
                    }
                }
            }

            return result;
        }

        /**
         * Builds a config from explicit caller values plus the asset's URLs, keys, timeouts and
         * reconnect settings. Read failures are logged, not thrown, so a missing asset still
         * yields a config, with built-in defaults where they exist.
         */
        public final SocketConfig fromAssets(Context context, SocketEnvironment environment, Map headers, String baseUrlOverride, String deviceId, String locationKey, String apiKeyOverride, boolean enableHttpLogging) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(environment, "environment");
            Intrinsics.checkNotNullParameter(headers, "headers");
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
            Properties props = new Properties();

            // Any exception from opening or loading is caught below, so props may stay empty and
            // every lookup then falls back.
            try {
                InputStream stream = context.getApplicationContext().getAssets().open("networkbroadcast_websocket.properties");
                Throwable cause = null;

                try {
                    props.load(stream);
                    Unit unit = Unit.INSTANCE;
                } catch (Throwable error) {
                    cause = error;
                    throw error;
                } finally {
                    // closeFinally closes the stream in every case; if closing fails after an
                    // earlier error, that failure is attached to the first one instead of
                    // replacing it.
                    CloseableKt.closeFinally(stream, cause);
                }
            } catch (Exception e) {
                SocketLogger.INSTANCE.error("Could not read networkbroadcast_websocket.properties, using built-in defaults", e);
            }

            // All 19 mask bits are set, so every null and zero argument is replaced by its
            // default; this instance only supplies the fallback values read below.
            SocketConfig defaults = new SocketConfig((SocketEnvironment)null, (String)null, (Map)null, (String)null, (String)null, (List)null, (String)null, (String)null, (String)null, (String)null, (String)null, 0L, 0L, 0L, 0L, 0, 0L, 0, false, 524287, (DefaultConstructorMarker)null);
            String rawTestUrl = props.getProperty("ws.test.url");
            String testUrl = rawTestUrl != null ? StringsKt.trim((CharSequence)rawTestUrl).toString() : null;
            if (testUrl == null) {
              testUrl = "";
            }

            // A missing or whitespace-only ws.test.url falls back to the built-in test URL taken
            // from defaults.
            String testUrlOrDefault = testUrl.length() == 0 ? defaults.getTestUrl() : testUrl;
            // ws.prod.url has no built-in fallback: when missing it stays "", and getBaseUrl then
            // throws for PROD unless baseUrlOverride is set.
            String rawProdUrl = props.getProperty("ws.prod.url");
            String prodUrl = rawProdUrl != null ? StringsKt.trim((CharSequence)rawProdUrl).toString() : null;
            if (prodUrl == null) {
              prodUrl = "";
            }

            // Missing keys also become "", which getApiKey rejects for that environment unless
            // apiKeyOverride is set.
            String rawTestApiKey = props.getProperty("ws.test.apiKey");
            String testApiKey = rawTestApiKey != null ? StringsKt.trim((CharSequence)rawTestApiKey).toString() : null;
            if (testApiKey == null) {
              testApiKey = "";
            }

            String rawProdApiKey = props.getProperty("ws.prod.apiKey");
            String prodApiKey = rawProdApiKey != null ? StringsKt.trim((CharSequence)rawProdApiKey).toString() : null;
            if (prodApiKey == null) {
              prodApiKey = "";
            }

            // Each numeric property falls back to its default, so a missing ws.readTimeoutSec
            // gives 30 and a missing ws.reconnect.intervalMs gives 60000.
            long connectTimeoutSec = this.readLongProperty(props, "ws.connectTimeoutSec", defaults.getConnectTimeoutSec());
            long readTimeoutSec = this.readLongProperty(props, "ws.readTimeoutSec", defaults.getReadTimeoutSec());
            long writeTimeoutSec = this.readLongProperty(props, "ws.writeTimeoutSec", defaults.getWriteTimeoutSec());
            long pingIntervalSec = this.readLongProperty(props, "ws.pingIntervalSec", defaults.getPingIntervalSec());
            // Parsed as a long and narrowed to int; the cast is exact for values within int range.
            int maxReconnectAttempts = (int)this.readLongProperty(props, "ws.reconnect.maxAttempts", (long)defaults.getMaxReconnectAttempts());
            long reconnectIntervalMs = this.readLongProperty(props, "ws.reconnect.intervalMs", defaults.getReconnectIntervalMs());
            int reconnectJitterPercent = (int)this.readLongProperty(props, "ws.reconnect.jitterPercent", (long)defaults.getReconnectJitterPercent());
            // Mask 32 sets only the events bit, so events becomes the empty list and every other
            // argument is used as passed; enableHttpLogging comes from the caller, not from the
            // asset.
            return new SocketConfig(environment, baseUrlOverride, headers, deviceId, locationKey, (List)null, testUrlOrDefault, prodUrl, testApiKey, prodApiKey, apiKeyOverride, connectTimeoutSec, readTimeoutSec, writeTimeoutSec, pingIntervalSec, maxReconnectAttempts, reconnectIntervalMs, reconnectJitterPercent, enableHttpLogging, 32, (DefaultConstructorMarker)null);
         }

        private Companion() {
         }

        public Companion(DefaultConstructorMarker marker) {
            this();
         }
   }
}
