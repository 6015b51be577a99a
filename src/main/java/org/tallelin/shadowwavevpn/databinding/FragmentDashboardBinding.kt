package org.tallelin.shadowwavevpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import org.tallelin.shadowwavevpn.R

/**
 * The view binding of fragment_dashboard.xml, as the Android build's view binding would generate it.
 */
class FragmentDashboardBinding private constructor(val root: View) {
    val rvMain: RecyclerView = root.findViewById(R.id.rvMain)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentDashboardBinding(inflateLayout(inflater, R.layout.fragment_dashboard, parent, attachToParent))
    }
}
