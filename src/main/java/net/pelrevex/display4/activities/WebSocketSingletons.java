/*
 * Builds the four composable lambdas of the WebSocket screen once, when the class loads: lambda1
 * is the back icon, lambda2 the Clear label, lambda3 the disconnect label and lambda4 the connect
 * label.
 */
package net.pelrevex.display4.activities;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class WebSocketSingletons {

    public static final WebSocketSingletons INSTANCE;

    public static Function2 lambda1;
    public static Function3 lambda2;
    public static Function3 lambda3;
    public static Function3 lambda4;

    public final Function2 getLambda1() {
        return lambda1;
    }

    public final Function3 getLambda2() {
        return lambda2;
    }

    public final Function3 getLambda3() {
        return lambda3;
    }

    public final Function3 getLambda4() {
        return lambda4;
    }

    private WebSocketSingletons() {
    }

    static {
        WebSocketSingletons singleton = new WebSocketSingletons();
        INSTANCE = singleton;
        // Each key matches the traceEventStart key in the wrapped body. lambda1 takes only a
        // composer and flags, while the other three also take a RowScope receiver, which is why
        // they are Function3 rather than Function2.
        lambda1 = ComposableLambdaKt.composableLambdaInstance(-981685458, false, BackIconLambda.INSTANCE);
        lambda2 = ComposableLambdaKt.composableLambdaInstance(153047556, false, ClearButtonLambda.INSTANCE);
        lambda3 = ComposableLambdaKt.composableLambdaInstance(396204820, false, DisconnectButtonLambda.INSTANCE);
        lambda4 = ComposableLambdaKt.composableLambdaInstance(-988825509, false, ConnectButtonLambda.INSTANCE);
    }
}
