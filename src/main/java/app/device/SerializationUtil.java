package app.device;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Utilities for serializing SharedPreference compatible data structures.
 *
 */
public abstract class SerializationUtil {

    /**
    * Serializes an object to a base64-encoded string.
    * @param object the object to serialize.
    * @return base64-encoded string representing the object, or an empty string for null.
    * @throws java.io.IOException
    */
    public static String serialize(Serializable object) throws IOException {
        // Null becomes the empty string, and deserialize maps that back to null, so null
        // round-trips.
        if (object == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream so = new ObjectOutputStream(bo);
        so.writeObject(object);
        so.close();
        // Flag 0 is Base64.DEFAULT, whose output is split into lines with newlines.
        return Base64.encodeToString(bo.toByteArray(), 0);
    }

    /**
    * Deserializes an object from its base64-encoded string.
    * @param string string representation of the object.
    * @return deserialized object instance, or null if unable to deserialize.
    * @throws java.io.IOException
    */
    public static Object deserialize(String string) throws IOException {
        // Null or empty input yields null without decoding.
        if(string == null || string.length() == 0) return null;
        byte [] bytes = Base64.decode(string, 0);
        ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
        ObjectInputStream so = new ObjectInputStream(bi);
        try {
            return so.readObject();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
