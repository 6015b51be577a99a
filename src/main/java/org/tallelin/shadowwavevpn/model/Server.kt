package org.tallelin.shadowwavevpn.model

//MODEL (Server data):

data class Server (
    val location: String,
    val host: String)
