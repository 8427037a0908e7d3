/*
 * Returns the first argument if it is non-null, otherwise the second, throwing
 * NullPointerException with message "defaultObj" when both are null.
 */
package app.campaign;

import java.util.Objects;

public abstract class ObjectUtils {
    public static <T> T firstNonNull(T first, T second) {
        if (first != null) {
            return first;
        }
        return Objects.requireNonNull(second, "defaultObj");
    }
}
