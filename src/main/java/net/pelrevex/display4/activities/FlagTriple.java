/*
 * Holds three nullable Boolean flags that can each be read and set on their own, so null is a
 * separate third state besides true and false.
 */
package net.pelrevex.display4.activities;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FlagTriple {
    private Boolean first;
    private Boolean second;
    private Boolean third;

    public FlagTriple(Boolean first, Boolean second, Boolean third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    // Kotlin default-argument constructor: a set bit in the mask leaves that value null
    public FlagTriple(Boolean bool, Boolean bool2, Boolean bool3, int i, DefaultConstructorMarker defaultConstructorMarker) {

        // Example: mask 5 sets bits 1 and 4, so first and third become null and only bool2 is
        // kept; mask 0 keeps all three arguments.
        this((i & 1) != 0 ? null : bool, (i & 2) != 0 ? null : bool2, (i & 4) != 0 ? null : bool3);
    }

    public final Boolean getFirst() {
        return this.first;
    }

    public final void setFirst(Boolean bool) {
        this.first = bool;
    }

    public final Boolean getSecond() {
        return this.second;
    }

    public final void setSecond(Boolean bool) {
        this.second = bool;
    }

    public final Boolean getThird () {
        return this.third;
    }

    public final void setThird (Boolean bool) {
        this.third = bool;
    }

}
