/*
 * Extends Function with an arity property giving the parameter count.
 */
package runtime

interface FunctionBase<out R> : Function<R> {
    val arity: Int
}
