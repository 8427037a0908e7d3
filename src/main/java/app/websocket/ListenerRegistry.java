/*
 * Holds callback functions and passes each dispatched value to every registered one. The
 * copy-on-write set ignores a listener that is already present, and add then returns false. Adding
 * or removing listeners during a dispatch is allowed, because the loop walks a snapshot taken when
 * it starts.
 */
package app.websocket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ListenerRegistry<T> {
    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    public final boolean add(Function1 listener) {
        Intrinsics.checkNotNullParameter(listener, "l");
        return this.listeners.add(listener);
    }

    // A failing listener is logged and does not stop delivery to the others.
    public final void dispatch(Object obj) {
        // Exception and LinkageError are caught for each listener separately, while any other
        // Error escapes and ends the dispatch.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            Unit unit = Unit.INSTANCE;
            try {
                ((Function1) it.next()).invoke(obj);
            } catch (Exception th) {
                SocketLogger.INSTANCE.error("Guarded failure in " + "host listener", th);
            } catch (LinkageError th2) {
                SocketLogger.INSTANCE.error("Guarded linkage failure in " + "host listener", th2);
            }
        }
    }

    public final boolean remove(Function1 listener) {
        Intrinsics.checkNotNullParameter(listener, "l");
        return this.listeners.remove(listener);
    }
}
