// Stand-in for the download library that the app reaches through cl.g_2, cl.h_2 and cl.j_2:
// the library's download settings, made by the builder that h_2.f() gives.
package cl

class h_2 internal constructor(
    val databaseEnabled: Boolean,
    val readTimeout: Int,
    val connectTimeout: Int
) {
    companion object {
        fun f() = k_2()
    }
}

/** Builder of h_2: c = database on or off, d = read timeout in ms, b = connect timeout in ms. */
class k_2 internal constructor() {
    private var databaseEnabled = false
    private var readTimeout = 0
    private var connectTimeout = 0

    fun c(enabled: Boolean) = apply { databaseEnabled = enabled }

    fun d(timeoutMillis: Int) = apply { readTimeout = timeoutMillis }

    fun b(timeoutMillis: Int) = apply { connectTimeout = timeoutMillis }

    fun a() = h_2(databaseEnabled, readTimeout, connectTimeout)
}
