package org.tallelin.shadowwavevpn.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.tallelin.shadowwavevpn.R
import org.tallelin.shadowwavevpn.model.Server

//ADAPTER:

class ServerListAdapter(private val serverList: List<Server>): RecyclerView.Adapter<ServerListHolder>() {

    private var context: Context? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ServerListHolder {
        context = viewGroup.context
        return ServerListHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.server_item, viewGroup, false))
    }

    override fun getItemCount(): Int = serverList.size

    override fun onBindViewHolder(holder: ServerListHolder, position: Int) {
        // context is set in onCreateViewHolder, which RecyclerView runs before binding any holder
        // it created, so it is non-null here.
        holder.bindServer(serverList[position], context!!)
    }
}
