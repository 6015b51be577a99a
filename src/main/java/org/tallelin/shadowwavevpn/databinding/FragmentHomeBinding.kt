/*
 * Looks up the home screen's four views once, when the binding is built, and keeps them in fields.
 * inflate creates the root through inflateLayout and wraps it.
 */
package org.tallelin.shadowwavevpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import org.tallelin.shadowwavevpn.R

/**
 * The view binding of fragment_home.xml, as the Android build's view binding would generate it.
 */
class FragmentHomeBinding private constructor(val root: View) {
    /**
     * Each lookup runs in the constructor. If the layout lacks one of these ids, building the
     * binding fails with a null error, rather than failing at some later access.
     */
    val country: ImageView = root.findViewById(R.id.country)
    val serverHost: TextView = root.findViewById(R.id.serverHost)
    val serverLocation: TextView = root.findViewById(R.id.serverLocation)
    val connectButton: Button = root.findViewById(R.id.connectButton)

    companion object {
        // The root is always inflated unattached. It is added to parent only when attachToParent
        // is true and parent is not null.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentHomeBinding(inflateLayout(inflater, R.layout.fragment_home, parent, attachToParent))
    }
}
