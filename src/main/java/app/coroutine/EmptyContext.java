/*
 * Empty coroutine context kept as one shared instance. Lookups find nothing, removing a key
 * changes nothing, folding returns the initial value untouched, and adding another context yields
 * that context itself.
 */
package app.coroutine;

import app.function.Function2;

import app.internal.KotlinIntrinsics;

import java.io.Serializable;

public final class EmptyContext implements CoroutineContext, Serializable {
   public static final EmptyContext instance = new EmptyContext();

   private EmptyContext() {
   }

   @Override
   public CoroutineContext minusKey(CoroutineContext.Key key) {
      KotlinIntrinsics.checkParameterNotNull(key, "key");
      return this;
   }

   @Override
   public Object fold(Object initial, Function2 operation) {
      KotlinIntrinsics.checkParameterNotNull(operation, "operation");
      return initial;
   }

   @Override
   public CoroutineContext.Element get(CoroutineContext.Key key) {
      KotlinIntrinsics.checkParameterNotNull(key, "key");
      // No element is ever stored, so every key lookup yields null.
      return null;
   }

   @Override
   public int hashCode() {
      // Constant hash, matching the stateless shared instance.
      return 0;
   }

   @Override
   public CoroutineContext plus(CoroutineContext context) {
      KotlinIntrinsics.checkParameterNotNull(context, "context");
      return context;
   }

   @Override
   public String toString() {
      return "EmptyCoroutineContext";
   }
}
