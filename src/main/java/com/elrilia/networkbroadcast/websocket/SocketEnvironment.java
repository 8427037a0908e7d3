package com.elrilia.networkbroadcast.websocket;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Target backend; selects which URL and API key a {@link SocketConfig} uses.
 */
public enum SocketEnvironment {
    /**
     * TEST is the default for both the Builder and the masked SocketConfig constructor.
     */
    TEST,
    PROD;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
