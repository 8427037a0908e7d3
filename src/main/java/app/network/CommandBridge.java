package app.network;

public final class CommandBridge {
    // Accepts the request without acting on it.
    public final void checkCommandRequest(Object commandRequest) {
    }

    /**
     * Each call returns a new, distinct Object.
     */
    public final Object createPlaceholder() { return new Object(); }
}
