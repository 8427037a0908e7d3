/*
 * Immutable action-plus-extras pair; Gson routes the extras Bundle through BundleJsonAdapter when
 * serialising or parsing it.
 */
package com.elrilia.networkbroadcast;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import com.google.gson.annotations.JsonAdapter;

import org.jetbrains.annotations.NotNull;

public final class AuxBroadcast {

   @NotNull
   private final String action;
   @NotNull
   @JsonAdapter(BundleJsonAdapter.class)
   private final Bundle extras;

   public AuxBroadcast(@NotNull String action, @NotNull Bundle extras) {
      // A null from Java callers throws here, before it can reach serialisation.
      Intrinsics.checkNotNullParameter(action, "action");
      Intrinsics.checkNotNullParameter(extras, "extras");

      this.action = action;
      this.extras = extras;
   }

   @NotNull
   public final String getAction() {
      return action;
   }

   @NotNull
   public final Bundle getExtras() {
      return extras;
   }
}
