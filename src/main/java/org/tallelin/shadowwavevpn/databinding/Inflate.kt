package org.tallelin.shadowwavevpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** Inflates a binding's layout and, when asked, adds it to the parent, as generated bindings do. */
internal fun inflateLayout(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean): View {
    val root = inflater.inflate(layout, parent, false)
    if (attachToParent) parent?.addView(root)
    return root
}
