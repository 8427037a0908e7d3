package com.elrilia.networkbroadcast;

import android.os.Bundle;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes the extras of an AuxBroadcast as a JSON object of their texts, {"kind":"enrolled_remote"},
 * and reads such an object back into string extras. A Bundle holds a Parcel and a class loader,
 * which Gson cannot walk field by field.
 */
public final class BundleJsonAdapter extends TypeAdapter<Bundle> {

   @Override
   public void write(JsonWriter out, Bundle bundle) throws IOException {
      if (bundle == null) {
         out.nullValue();
         return;
      }
      out.beginObject();
      for (String key : bundle.keySet()) {
         Object value = bundle.get(key);
         out.name(key).value(value != null ? value.toString() : null);
      }
      out.endObject();
   }

   @Override
   public Bundle read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
         in.nextNull();
         return null;
      }
      Bundle bundle = new Bundle();
      in.beginObject();
      while (in.hasNext()) {
         String key = in.nextName();
         if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            bundle.putString(key, null);
         } else {
            bundle.putString(key, in.nextString());
         }
      }
      in.endObject();
      return bundle;
   }
}
