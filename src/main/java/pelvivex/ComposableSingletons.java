/*
 * Holds one shared composable content object for the enrolled-completed destination, built once in
 * the static initializer and handed to the nav graph.
 */
package pelvivex;

import F0.b_2;

import P7.r_2;

public final class ComposableSingletons {
    public static final ComposableSingletons INSTANCE = new ComposableSingletons();
    public static r_2 composable;

    static {
        // Content of the "enrolled_completed/{msg}" destination
        composable = b_2.b(-941652603, false, EnrolledCompletedRoute.INSTANCE);
    }

    public final r_2 getComposable() {
        return composable;
    }
}
