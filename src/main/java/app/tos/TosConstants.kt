/*
 * Holds one compile-time string constant, tag, in a singleton object.
 */
package app.tos

object TosConstants {
    const val tag: String = "al.ToSDialog"
}
