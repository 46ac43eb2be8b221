/*
 * Callback interface that exposes its context and takes a result through resumeWith.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;

public interface Continuation {
   CoroutineContext getContext();

   void resumeWith(Object result);
}
