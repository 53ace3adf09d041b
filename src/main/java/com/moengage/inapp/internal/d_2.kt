/*
 * Keeps process-wide in-app screen state in one singleton: a weak reference to the current
 * activity, set by a, and two maps from a screen identifier (class name plus identity hash, built
 * by b) to nudge positions. A position is marked preparing with d, then moved to showing by e,
 * which first clears the preparing mark through f; f alone undoes a preparation that ends without
 * a view. g drops both maps' entries for a screen. None of these methods lock; k only hands out a
 * lock object for callers to hold.
 */
package com.moengage.inapp.internal

import android.app.Activity
import positions.InAppPosition
import java.lang.ref.WeakReference

/**
 * The in-app screen state: the current activity and, per screen identifier, the nudge positions
 * being prepared and shown.
 */
object d_2 {

    /**
     * Weak, so the stored activity can still be collected after it finishes; i and j then behave
     * as if none had been set.
     */
    private var activity: WeakReference<Activity>? = null

    private val lock = Any()

    private val processingPositions = mutableMapOf<String, MutableSet<InAppPosition>>()

    private val visiblePositions = mutableMapOf<String, MutableSet<InAppPosition>>()

    /**
     * Remembers [activity] as the current one.
     */
    fun a(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    /**
     * The identifier of [activity]: its class name and identity hash code.
     */
    fun b(activity: Activity): String = activity.javaClass.name + System.identityHashCode(activity)

    /**
     * The class name of the current activity, or null.
     */
    fun i(): String? = activity?.get()?.javaClass?.name

    /**
     * The identifier of the current activity, or "" when there is none.
     */
    fun j(): String = activity?.get()?.let { b(it) } ?: ""

    /**
     * The lock under which nudges are selected.
     */
    fun k(): Any = lock

    /**
     * Whether [position] is being prepared on the screen [identifier].
     */
    fun o(position: InAppPosition, identifier: String): Boolean =
        processingPositions[identifier]?.contains(position) == true

    /**
     * Whether [position] shows a nudge on the screen [identifier].
     */
    fun p(position: InAppPosition, identifier: String): Boolean =
        visiblePositions[identifier]?.contains(position) == true

    /**
     * Marks [position] as being prepared on the screen [identifier].
     */
    fun d(position: InAppPosition, identifier: String) {
        processingPositions.getOrPut(identifier) { mutableSetOf() }.add(position)
    }

    /**
     * Marks [position] as shown on the screen [identifier]: no longer prepared, now visible.
     */
    fun e(position: InAppPosition, identifier: String) {
        f(position, identifier)
        visiblePositions.getOrPut(identifier) { mutableSetOf() }.add(position)
    }

    /**
     * Clears the preparing mark of [position] on the screen [identifier].
     */
    fun f(position: InAppPosition, identifier: String) {
        processingPositions[identifier]?.remove(position)
    }

    /**
     * Forgets the positions of the screen [identifier].
     */
    fun g(identifier: String) {
        processingPositions.remove(identifier)
        visiblePositions.remove(identifier)
    }
}
