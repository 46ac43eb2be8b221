/*
 * Callback with no arguments that returns an untyped result, and extends Kotlin's Function marker.
 */
package app.function;

public interface Supplier extends kotlin.Function {
	Object get();
}
