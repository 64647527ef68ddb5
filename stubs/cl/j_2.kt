// Stand-in for the download library that the app reaches through cl.g_2, cl.h_2 and cl.j_2:
// one progress report of a download.
package cl

/** a = bytes received so far, b = total bytes (-1 when the server does not say). */
class j_2(val a: Long, val b: Long)
