/*
 * Base for lambdas that carry an arity; toString delegates to ReflectionHelper.
 */
package runtime

import java.io.Serializable

abstract class Lambda<out R>(
    override val arity: Int
) : FunctionBase<R>, Serializable {

    override fun toString(): String = ReflectionHelper.renderLambdaToString(this)
}
