package com.brilalia.dpc.data.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-memory cache of approved app package names, so lookups need no disk I/O.
 */
object PolicyMemoryCache {
    /**
     * Concurrent key set, so reads and updates from different threads need no outside locking.
     */
    private val approvedPackages: MutableSet<String> =
        ConcurrentHashMap.newKeySet()
    private val initialized = AtomicBoolean(false)

    /** Replace the entire in-memory set from a database snapshot. */
    fun initFromDatabase(approved: Collection<String>) {
        // Adding first, then keeping only the snapshot, drops packages missing from it without
        // a moment where a lookup from another thread sees an empty set.
        approvedPackages.addAll(approved)
        approvedPackages.retainAll(approved.toSet())
        // The flag is set only after the set is filled, so isInitialized() is never true before a
        // snapshot has been loaded.
        initialized.set(true)
    }

    /** True if the package is in the approved set. */
    fun isApproved(packageName: String): Boolean = approvedPackages.contains(packageName)

    /** Add a package to the approved set. */
    fun markApproved(packageName: String) { approvedPackages.add(packageName) }

    /** Remove a package from the approved set. */
    fun markUnapproved(packageName: String) { approvedPackages.remove(packageName) }

    /** Alias for [markUnapproved]. */
    fun markDenied(packageName: String) { markUnapproved(packageName) }

    /** Alias for [markUnapproved]. */
    fun evict(packageName: String) { markUnapproved(packageName) }

    /** True if [initFromDatabase] has been called. */
    fun isInitialized(): Boolean = initialized.get()

    /** Clear all cached data and reset the initialized flag. */
    fun clear() { approvedPackages.clear(); initialized.set(false) }
}
