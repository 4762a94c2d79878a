package runtime

object ReflectionHelper {
    private const val FUNCTIONS_PACKAGE = "kotlin.jvm.functions."

    /**
     * Renders the lambda by the function type its class implements, e.g.
     * "Function1<java.lang.String, java.lang.Integer>", without the kotlin.jvm.functions package.
     */
    fun renderLambdaToString(lambda: Lambda<*>): String {
        val type = lambda.javaClass.genericInterfaces.firstOrNull() ?: lambda.javaClass.genericSuperclass
        return type.toString().removePrefix(FUNCTIONS_PACKAGE)
    }
}
