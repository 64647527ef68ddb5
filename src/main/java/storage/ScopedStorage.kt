package storage

import android.os.Build

object ScopedStorage {
    /** Android enforces scoped storage from Q on. */
    fun isEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
