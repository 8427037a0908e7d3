package app.device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import net.pelrevex.display4.core.TLVException;

/**
 * The LAN peer protocol: every message is a TLV, a 2-byte big-endian id, a length and that many
 * data bytes. The length is one byte for 0..127; above that, one byte 0x80|n is followed by n
 * (1..4) big-endian length bytes. For example the status request 8367 with no data is
 * {0x20, 0xAF, 0x00}, and its reply 8368 carries 13 bytes per device.
 *
 * The int "mode" argument of the decoders says how much of the input to read: 0 reads one
 * message, any other value reads every message in the buffer (a peer's UDP announcement 4097
 * carries its fields as a run of TLVs, which are handed one by one to its DeviceConnection).
 */
public abstract class MessageCodec {

    /** Largest data length accepted from a stream. */
    private static final int MAX_LENGTH = 1 << 20;

    /** Receives decoded messages of a buffer (UDP datagrams, a peer's TLV fields). */
    public interface ResponseListener {
        void onPacket(InetAddress source, int messageId, int dataLength, byte[] payload);
    }

    /** Receives the reply read back from a stream. */
    public interface PacketListener {
        void onResponse(InetAddress source, int code, int length, byte[] data);
    }

    /** Answers a command read from a stream; returns the encoded reply, or an empty array for none. */
    public interface CommandHandler {
        byte[] handleCommand(InetAddress client, int cmd, int length, byte[] payload);
    }

    /** Decodes a received datagram of len bytes and hands its message(s) to the listener. */
    public static void dispatch(InetAddress source, byte[] buffer, int len, int mode, ResponseListener listener) throws TLVException {
        decode(source, buffer, len, mode, listener);
    }

    /**
     * Passes a payload of len bytes that came from a peer on to that peer's connection: each TLV
     * in it reaches owner.onPacket with the peer's address.
     */
    public static void sendPacket(InetAddress source, byte[] payload, int len, int mode, ResponseListener owner) throws TLVException {
        decode(source, payload, len, mode, owner);
    }

    private static void decode(InetAddress source, byte[] buffer, int len, int mode, ResponseListener listener) throws TLVException {
        if (buffer == null || listener == null) {
            return;
        }
        int end = Math.min(len, buffer.length);
        int pos = 0;
        do {
            if (end - pos < 3) {
                throw new TLVException("message header runs past the buffer at " + pos);
            }
            int id = ((buffer[pos] & 0xFF) << 8) | (buffer[pos + 1] & 0xFF);
            pos += 2;
            int first = buffer[pos++] & 0xFF;
            int length = first;
            if (first >= 0x80) {
                int n = first & 0x7F;
                if (n < 1 || n > 4 || end - pos < n) {
                    throw new TLVException("bad length form for message " + id);
                }
                long value = 0;
                for (int i = 0; i < n; i++) {
                    value = (value << 8) | (buffer[pos++] & 0xFF);
                }
                if (value > Integer.MAX_VALUE) {
                    throw new TLVException("length too large for message " + id);
                }
                length = (int) value;
            }
            if (length > end - pos) {
                throw new TLVException("data of message " + id + " runs past the buffer");
            }
            byte[] data = new byte[length];
            System.arraycopy(buffer, pos, data, 0, length);
            pos += length;
            listener.onPacket(source, id, length, data);
        } while (mode != 0 && pos < end);
    }

    /** Reads one message from the stream (blocking) and hands it to the listener. */
    public static void readPacket(InetAddress source, InputStream in, int mode, PacketListener listener) throws IOException, TLVException {
        DataInputStream din = new DataInputStream(in);
        int id = din.readUnsignedShort();
        int length = readLength(din);
        byte[] data = new byte[length];
        din.readFully(data);
        if (listener != null) {
            listener.onResponse(source, id, length, data);
        }
    }

    /**
     * Reads one command from the stream, lets the handler answer it and writes the answer (if
     * any) to out. The caller flushes. A stream that ends throws EOFException.
     */
    public static void handleMessage(InetAddress client, InputStream in, OutputStream out, int mode, CommandHandler handler) throws IOException, TLVException {
        DataInputStream din = new DataInputStream(in);
        int cmd = din.readUnsignedShort();
        int length = readLength(din);
        byte[] payload = new byte[length];
        din.readFully(payload);
        byte[] reply = (handler != null) ? handler.handleCommand(client, cmd, length, payload) : null;
        if (reply != null && reply.length > 0) {
            out.write(reply);
        }
    }

    /** A message with no data: id then length 0. */
    public static byte[] emptyMessage(int id) {
        return message(id, new byte[0]);
    }

    /** Encodes one message. */
    public static byte[] message(int id, byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream(data.length + 7);
        DataOutputStream dos = new DataOutputStream(os);
        try {
            dos.writeShort(id);
            writeLength(dos, data.length);
            dos.write(data);
            dos.flush();
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
        }
        return os.toByteArray();
    }

    /** Writes a length in the short (0..127) or long (0x80|n, n bytes) form. */
    public static void writeLength(DataOutput out, int length) throws IOException {
        if (length < 0) {
            throw new IOException("negative length " + length);
        }
        if (length < 0x80) {
            out.writeByte(length);
        } else if (length <= 0xFF) {
            out.writeByte(0x81);
            out.writeByte(length);
        } else if (length <= 0xFFFF) {
            out.writeByte(0x82);
            out.writeShort(length);
        } else if (length <= 0xFFFFFF) {
            out.writeByte(0x83);
            out.writeByte(length >>> 16);
            out.writeShort(length & 0xFFFF);
        } else {
            out.writeByte(0x84);
            out.writeInt(length);
        }
    }

    private static int readLength(DataInputStream din) throws IOException, TLVException {
        int first = din.readUnsignedByte();
        if (first < 0x80) {
            return first;
        }
        int n = first & 0x7F;
        if (n < 1 || n > 4) {
            throw new TLVException("bad length form " + first);
        }
        long value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 8) | din.readUnsignedByte();
        }
        if (value > MAX_LENGTH) {
            throw new TLVException("length too large: " + value);
        }
        return (int) value;
    }
}
