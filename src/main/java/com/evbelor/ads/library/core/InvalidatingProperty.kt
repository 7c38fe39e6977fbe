/*
 * A property delegate that holds a value; each set stores it, runs onChange, then invalidates the
 * view, even when the value is unchanged.
 */
package com.evbelor.ads.library.core

import android.view.View

import kotlin.reflect.KProperty

internal class InvalidatingProperty<T>(
private val view: View,
private var value: T,
private var onChange: () -> Unit
) {

operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    this.value = value
    onChange()
    view.invalidate()
}
}
