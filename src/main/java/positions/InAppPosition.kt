/*
 * Lists the nudge positions plus the ANY wildcard that requests match against.
 */
package positions

/**
 * Where a nudge sits on the screen. [ANY] is only asked for: it stands for every position.
 */
enum class InAppPosition {
    TOP,
    BOTTOM,
    ANY
}
