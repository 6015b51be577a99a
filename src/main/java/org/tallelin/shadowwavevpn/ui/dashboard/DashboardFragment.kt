package org.tallelin.shadowwavevpn.ui.dashboard

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.Random

import org.tallelin.shadowwavevpn.adapter.ServerListAdapter
import org.tallelin.shadowwavevpn.databinding.FragmentDashboardBinding
import org.tallelin.shadowwavevpn.model.Server

class DashboardFragment : Fragment() {

    private var _binding: FragmentDashboardBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    private var vpnsListener: ValueEventListener? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val dashboardViewModel =
            ViewModelProvider(this).get(DashboardViewModel::class.java)

        _binding = FragmentDashboardBinding.inflate(inflater, container, false)
        val root: View = binding.root
        // Runs after _binding is set, because the listener writes into this binding.
        loadVpnCredentals(binding)

        return root
    }
    fun loadVpnCredentals(binding: FragmentDashboardBinding){
        val database = FirebaseDatabase.getInstance()
        val myRef = database.getReference("VPNs")

        // Fires once with the current value and again on every change under "VPNs", until
        // onDestroyView removes it. Each call builds a fresh list and adapter and replaces the
        // previous one.
        vpnsListener = myRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                if (dataSnapshot.childrenCount > 0) {
                    Random().nextInt(dataSnapshot.childrenCount.toInt())
                }
                val listServer = mutableListOf<Server>()
                val mAdapter = ServerListAdapter(listServer)
                dataSnapshot.children.forEach {
                        // A missing child gives a null value, and toString turns it into the text
                        // "null".
                        val host = it.child("Address").child("Host").value.toString()
                        val location = it.child("Address").child("Location").value.toString()
                        // Server takes the location first, then the host.
                        listServer.add(Server(location,host))
                }
                binding.rvMain.layoutManager = LinearLayoutManager(activity)
                binding.rvMain.adapter = mAdapter

            }

            // On failure the list already shown stays as it is.
            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
                Log.w("Home", "Failed to read value.", error.toException())
            }
        })

    }

    override fun onDestroyView() {
        super.onDestroyView()
        vpnsListener?.let { FirebaseDatabase.getInstance().getReference("VPNs").removeEventListener(it) }
        // Dropped here so the binding does not hold views after they are destroyed.
        _binding = null
    }

}
