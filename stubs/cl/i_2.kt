// Stand-in for the download library that the app reaches through cl.g_2, cl.h_2 and cl.j_2:
// what a download reports when it ends, on the main thread.
package cl

interface i_2 {
    /** The file is written. */
    fun a()

    /** The download failed. */
    fun b(error: Exception)
}
