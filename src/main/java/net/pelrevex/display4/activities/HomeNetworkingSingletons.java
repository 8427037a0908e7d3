/*
 * Builds three composable lambdas once, when the class loads, and exposes them statically. They
 * nest: lambda3 calls Container with lambda2, lambda2 passes lambda1 to SurfaceKt.a, and lambda1
 * shows TransactionsScreen.
 */
package net.pelrevex.display4.activities;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

public final class HomeNetworkingSingletons {

    public static final HomeNetworkingSingletons INSTANCE;

    public static Function2 lambda1;
    public static Function2 lambda2;
    public static Function2 lambda3;

    public final Function2 getLambda1() {
        return lambda1;
    }

    public final Function2 getLambda2() {
        return lambda2;
    }

    public final Function2 getLambda3() {
        return lambda3;
    }

    private HomeNetworkingSingletons() {
    }

    static {
        HomeNetworkingSingletons singleton = new HomeNetworkingSingletons();
        INSTANCE = singleton;
        // Each key equals the one that the wrapped body passes to traceEventStart. The bodies
        // fetch their inner lambdas through getters at render time, so the build order here does
        // not matter.
        lambda1 = ComposableLambdaKt.composableLambdaInstance(352150020, false, NetworkingContentLambda.INSTANCE);
        lambda2 = ComposableLambdaKt.composableLambdaInstance(905117695, false, SurfaceContentLambda.INSTANCE);
        lambda3 = ComposableLambdaKt.composableLambdaInstance(1003095617, false, ToggleContentLambda.INSTANCE);
    }
}
