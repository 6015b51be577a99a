/*
 * Fills one server_item row from a Server: the constructor finds the host, location and flag views
 * once, and bindServer, called by ServerListAdapter for each position, writes the Server's fields
 * into them and picks a flag drawable.
 */
package org.tallelin.shadowwavevpn.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.tallelin.shadowwavevpn.R
import org.tallelin.shadowwavevpn.model.Server

//HOLDER:

class ServerListHolder(view: View): RecyclerView.ViewHolder(view) {
    /**
     * The views are looked up once per holder, so rebinding a recycled row needs no further view
     * search.
     */
    private val tvServerIp = view.findViewById<TextView>(R.id.txtServer)
    private val countryFlag = view.findViewById<ImageView>(R.id.countryFlag)
    private val txtServerLocation = view.findViewById<TextView>(R.id.txtServerLocation)

    /**
     * The context is used only to get the resources for the flag drawables.
     */
    fun bindServer(server: Server, context: Context) {
        tvServerIp.text = server.host
        txtServerLocation.text = server.location

        // Only the exact strings "Amsterdam" and "Paris" have a flag; any other location shows none,
        // also in a recycled view.
        if (server.location == "Amsterdam"){
            countryFlag.setImageDrawable(context.resources.getDrawable(R.drawable.netherlands))
        }else if (server.location == "Paris"){
            countryFlag.setImageDrawable(context.resources.getDrawable(R.drawable.france))
        }else{
            countryFlag.setImageDrawable(null)
        }
    }
}
