/*
 * Context key that can stand in for a base key. The constructor resolves a top key, matches
 * accepts either this key or that top key, and castElement narrows an element through the supplied
 * safeCast function.
 */
package app.coroutine;

import app.function.Function1;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;

public abstract class ContextKey implements CoroutineContext.Key {
   private final Function1 safeCast;
   private final CoroutineContext.Key topKey;

   public ContextKey(CoroutineContext.Key baseKey, Function1 safeCast) {
      Intrinsics.checkNotNullParameter(baseKey, "baseKey");
      Intrinsics.checkNotNullParameter(safeCast, "safeCast");
      this.safeCast = safeCast;
      // A key built on another ContextKey shares that key's top key.
      CoroutineContext.Key resolvedKey;
      if (baseKey instanceof ContextKey) {
         resolvedKey = ((ContextKey)baseKey).topKey;
      } else {
         resolvedKey = baseKey;
      }

      this.topKey = resolvedKey;
   }

   public final boolean matches(CoroutineContext.Key key) {
      Intrinsics.checkNotNullParameter(key, "key");
      boolean result;
      // Both checks compare identity only. Example: K1 is built on plain key B and K2 on K1, so
      // K2's top key is B; K2.matches(B) is true but K2.matches(K1) is false.
      if (key != this && this.topKey != key) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public final CoroutineContext.Element castElement(CoroutineContext.Element element) {
      Intrinsics.checkNotNullParameter(element, "element");
      return (CoroutineContext.Element)this.safeCast.apply(element);
   }
}
