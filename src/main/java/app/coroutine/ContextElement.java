/*
 * Abstract base for a context element that keeps the key given to its constructor and forwards
 * minusKey, fold, get and plus to CoroutineContext.Element.DefaultImpls, passing itself as the
 * element.
 */
package app.coroutine;

import app.function.Function2;

import app.internal.KotlinIntrinsics;

public abstract class ContextElement implements CoroutineContext.Element {
   /**
    * Returned by getKey. It is never null because the constructor checks it.
    */
   private final CoroutineContext.Key key;

   public ContextElement(CoroutineContext.Key key) {
      KotlinIntrinsics.checkParameterNotNull(key, "key");
      this.key = key;
   }

   @Override
   public CoroutineContext minusKey(CoroutineContext.Key key) {
      return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
   }

   @Override
   public Object fold(Object initial, Function2 operation) {
      return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
   }

   @Override
   public CoroutineContext.Element get(CoroutineContext.Key key) {
      return CoroutineContext.Element.DefaultImpls.get(this, key);
   }

   @Override
   public CoroutineContext.Key getKey() {
      return this.key;
   }

   @Override
   public CoroutineContext plus(CoroutineContext context) {
      return CoroutineContext.Element.DefaultImpls.plus(this, context);
   }
}
