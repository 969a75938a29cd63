/*
 * Keeps one animation object per view in a map keyed by the view's hash code as a string. Each
 * View overload only converts the view to that key and calls the String overload. Subclasses
 * supply clear, which stops their object before removing it.
 */
package com.redmadrobot.animations.container

import android.view.View

abstract class ContainerAbstract<T> {
    private val map: HashMap<String, T> = HashMap()

    protected fun getMap() = map

    protected fun getKey(view: View?): String? = view?.hashCode().toString()

    fun containsKey(view: View?) = containsKey(getKey(view))

    fun containsKey(key: String?) = key != null && map.containsKey(key)

    fun clear(view: View?) {
        clear(getKey(view))
    }

    abstract fun clear(key: String?)

    fun get(view: View?) = get(getKey(view))

    fun get(key: String?) = if (key != null) map[key] else null

    fun remove(view: View?) {
        remove(getKey(view))
    }

    fun remove(key: String?) {
        key?.let { map.remove(key) }
    }

    fun put(view: View?, any: T?) {
        put(getKey(view), any)
    }

    fun put(key: String?, any: T?) {
        // Null values are skipped, so a null never replaces an existing entry.
        if (any == null || key == null)
            return

        map.put(key, any)
    }
}
