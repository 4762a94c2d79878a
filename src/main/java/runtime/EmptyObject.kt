/*
 * Declares a stateless singleton object with no members.
 */
package runtime

object EmptyObject
