package net.pelrevex.display4.core;

/**
 * A TLV message (2-byte id, length, data) that can't be read or written: a length that runs past
 * the buffer, an unsupported length form, or a stream that ends inside a message.
 */
public class TLVException extends Exception {
    public TLVException(String message) {
        super(message);
    }
}
