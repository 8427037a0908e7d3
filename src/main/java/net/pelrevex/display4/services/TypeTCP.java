package net.pelrevex.display4.services;

/**
 * Marks a message's direction, IN or OUT, each with a private numeric code.
 */
public enum TypeTCP {
    IN(0),
    OUT(2);

    private final int value;

    TypeTCP(int value) {
        this.value = value;
    }
}
