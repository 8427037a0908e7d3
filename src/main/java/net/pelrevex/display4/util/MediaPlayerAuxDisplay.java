package net.pelrevex.display4.util;

/**
 * Which idle view the player shows, the variable of the player's layout binding: VIDEO_IDLE shows
 * the idle video view, WEBVIEW_IDLE the idle web view; null shows neither (a picture, or nothing).
 */
public enum MediaPlayerAuxDisplay {
    VIDEO_IDLE,
    WEBVIEW_IDLE
}
