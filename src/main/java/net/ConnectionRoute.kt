/*
 * A host and port pair, compared by value.
 */
package net

data class ConnectionRoute(val host: String, val port: Int)
