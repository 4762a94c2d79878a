/*
 * Enumerates list states; isConverting is true only for CONVERTING.
 */
package app.settings

enum class ListState {
    NORMAL, ADDING, IDLE, CONVERTING;

    val isConverting: Boolean
        get() = CONVERTING == this
}
