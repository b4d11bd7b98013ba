package io.test.android.api

import com.pusher.client.PusherOptions
import java.net.URI

/**
 * The server setting: the system property `tester.server` (e.g. `http://127.0.0.1:8765`).
 * Unset: every URL stays what the code names. Set: the `scheme://host` part of each named URL becomes its value, and
 * the Pusher client connects to the same host over plain ws, on the port after it.
 */
object Server {
    private const val PROPERTY = "tester.server"

    /**
     * Trailing slashes are dropped, and an empty value counts as unset.
     */
    private fun setting(): String? = System.getProperty(PROPERTY)?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    fun url(named: String): String {
        val server = setting() ?: return named
        return server + "/" + named.substringAfter("://").substringAfter('/', "")
    }

    fun pusher(options: PusherOptions): PusherOptions {
        val server = URI(setting() ?: return options)
        return options
            .setHost(server.host)
            .setWsPort(server.port + 1)
            .setUseTLS(false)
    }
}
