package net.pelrevex.display4.services;

/**
 * Lists the TCP commands, each paired with a lowercase string value held privately.
 */
public enum CommandTCP {
    INFO("info"),
    SYNC("sync"),
    REBOOT("reboot");

    private final String value;

    private CommandTCP(String value) {
        this.value = value;
    }
}
