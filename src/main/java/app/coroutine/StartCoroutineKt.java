/*
 * Starts a coroutine. It builds a continuation from the block, receiver and completion, wraps it
 * with interception, and resumes it once with a unit outcome.
 */
package app.coroutine;

import app.core.Outcome;
import app.core.UnitValue;

import app.function.Function2;

import app.internal.KotlinIntrinsics;

import app.intrinsics.CoroutineIntrinsics;

public abstract class StartCoroutineKt {
   public static final void startCoroutine(Function2 block, Object receiver, Continuation completion) {
      KotlinIntrinsics.checkParameterNotNull(block, "<this>");
      KotlinIntrinsics.checkParameterNotNull(completion, "completion");
      Continuation intercepted = CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createUnintercepted(block, receiver, completion));
      completion = intercepted;
      Outcome.Companion companion = Outcome.Companion;
      completion.resumeWith(Outcome.of(UnitValue.INSTANCE));
   }
}
