package app.device;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Listener that writes a request and keeps the details of the reply read back.
 */
public class PacketReader implements MessageCodec.PacketListener {
    /** Response code of the last reply. */
    private int responseCode = 0;
    /** Response flags of the last reply. */
    private int responseFlags = 0;
    /** Raw response payload. */
    private byte[] responseData = null;
    /** Port number. */
    @SuppressWarnings("unused")
    private int port = 22333;



    /**
 * Stores the details of a received response.
 *
 * @param src datagram source address.
 * @param code response code.
 * @param info optional response metadata.
 * @param data response data bytes.
 */
@Override
    public void onResponse(InetAddress src, int code, int info, byte[] data)
    {
        // Each reply overwrites the previous one, so only the last reply is kept.
        responseCode = code;
        responseFlags = info;
        responseData = data;
   }

    /**
 * Returns the flags associated with the last response.
 *
 * @return flags received in the last response.
 */
public int getResponseFlags()
    {
        return responseFlags;
    }

    /**
 * Returns the response code associated with the last response.
 *
 * @return response code received in the last response.
 */
public int getResponseCode()
    {
        return responseCode;
    }


/**
 * Writes a request payload and reads the reply into this listener.
 *
 * @param is socket input stream.
 * @param os socket output stream.
 * @param toSend request payload to send.
 */
public void exchange(InputStream is, OutputStream os, byte[] toSend)
{
    // reset response receptors
    responseCode = 0;
    // The fields are reset first, so a failed exchange reports 0 and null instead of an earlier
    // reply.
    responseFlags = 0;
    responseData = null;
    try {
        // A failed write is printed and no reply is read, leaving the reset values.
        os.write(toSend);
        os.flush();
    }  catch(Exception e){e.printStackTrace(); return;}

    try {
        // Replies arrive through onResponse on this object. Read failures are swallowed, leaving
        // the reset values.
        MessageCodec.readPacket(null,is,0, this);
    }catch(Exception e){}
}
}
