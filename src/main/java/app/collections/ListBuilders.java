package app.collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.builders.ListBuilder;

abstract class ListBuilders {
    /**
     * Casts to ListBuilder, so a list of any other class throws ClassCastException, and a null
     * argument is rejected before the cast.
     */
    public static List build(List builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        return ((ListBuilder<?>) builder).build();
    }

    // Hands back the same array only when reuse is allowed and it is exactly an Object[]; otherwise an Object[] copy.
    public static final Object[] copyToArray(Object[] copyToArray, boolean reuseObjectArray) {
        Intrinsics.checkNotNullParameter(copyToArray, "<this>");
        if (reuseObjectArray && Intrinsics.areEqual(copyToArray.getClass(), Object[].class)) {
            return copyToArray;
        }
        // Passing Object[].class makes the copy a plain Object[] even when the source is a
        // String[], so callers can store any element type without ArrayStoreException.
        Object[] copyOf = Arrays.copyOf(copyToArray, copyToArray.length, Object[].class);
        Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
        return copyOf;
    }

    public static List createListBuilder() {
        return new ListBuilder();
    }

    public static List createListBuilderWithCapacity(int capacity) {
        return new ListBuilder(capacity);
    }

    /**
     * Collections.singletonList gives an immutable one-element list that may hold null.
     */
    public static List singletonList2(Object object) {
        List listOf = Collections.singletonList(object);
        Intrinsics.checkNotNullExpressionValue(listOf, "singletonList(...)");
        return listOf;
    }

    // Clears the slot at the given index when it lies before the end of the array.
    public static Object[] clearElementAt(int index, Object[] array) {
        Intrinsics.checkNotNullParameter(array, "array");
        if (index < array.length) {
            array[index] = null;
        }
        return array;
    }
}
