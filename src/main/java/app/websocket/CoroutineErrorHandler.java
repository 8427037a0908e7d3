/*
 * Supplies one shared coroutine exception handler for socket coroutines, so an uncaught failure
 * there is logged rather than left to propagate. The handler is a context element registered under
 * the standard exception-handler key, so it can be combined into any coroutine context.
 */
package app.websocket;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public abstract class CoroutineErrorHandler {
    private static final CoroutineExceptionHandler handler = new class_contained_exception_handler(CoroutineExceptionHandler.Key);

    public static final CoroutineExceptionHandler getHandler() {
        return handler;
    }

    // Rethrows VM errors; any other failure is only logged.
    private static final class class_contained_exception_handler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
        public class_contained_exception_handler(CoroutineExceptionHandler.Key key) {
            super(key);
        }

        @Override
        public void handleException(CoroutineContext coroutineContext, Throwable th) {
            // Errors such as OutOfMemoryError are thrown back out instead of logged, since the VM
            // state cannot be relied on after them.
            if (th instanceof VirtualMachineError) {
                throw (VirtualMachineError) th;
            }
            SocketLogger.INSTANCE.error("Unhandled failure in socket coroutine (contained)", th);
        }
    }
}
