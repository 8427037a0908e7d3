/*
 * Holds three shared composable lambdas for the transaction log screen: the header row, the Close
 * button and the title. Each is wrapped once by b_2.b with the same key its content class reports,
 * and the getters return the shared fields.
 */
package app.networkbroadcast.ui;

import F0.b_2;

public final class TableLogComposableSingletons {
    public static final TableLogComposableSingletons instance = new TableLogComposableSingletons();

    public static P7.q_2 headerRowLambda = b_2.b(-1230446946, false, HeaderRowContent.instance);

    public static P7.q_2 closeButtonLambda = b_2.b(-1621905772, false, CloseButtonContent.instance);

    public static P7.p_2 titleLambda = b_2.b(-990119187, false, TitleContent.instance);

    public final P7.q_2 getHeaderRowLambda() {
        return headerRowLambda;
    }

    public final P7.q_2 getCloseButtonLambda() {
        return closeButtonLambda;
    }

    public final P7.p_2 getTitleLambda() {
        return titleLambda;
    }
}
