/*
 * Adapts a Kotlin one-argument function into a LiveData Observer, so a lambda can be passed to
 * LiveData.observe. Each change notification passes its value straight to the wrapped function.
 * Equality and hashing both go through the wrapped function, so two wrappers around the same
 * function compare equal and hash alike.
 */
package net.pelrevex.display4.activities;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class FunctionObserver implements Observer, FunctionAdapter {
    /**
     * The wrapped callback; the constructor does not check it for null, and onChanged and hashCode
     * call it directly.
     */
    private final Function1 function;

    FunctionObserver(Function1 function) {
        this.function = function;
    }

    @Override
    public final Function getFunctionDelegate() {
        return function;
    }

    @Override
    public final void onChanged(Object obj) {
        function.invoke(obj);
    }

    @Override
    public final boolean equals(Object obj) {
        // Only matches another object that is both an Observer and a FunctionAdapter, and then
        // compares the two delegates with Kotlin equality, which treats two nulls as equal.
        if ((obj instanceof Observer) && (obj instanceof FunctionAdapter)) {
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Matches equals, since both read the same delegate.
        return getFunctionDelegate().hashCode();
    }

}
