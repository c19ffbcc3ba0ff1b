// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which is not served here:
// told when the connection to the Sesame app comes up or goes away.
package ninja.sesame.lib.bridge.v1

interface SesameInitOnComplete {
    fun onConnect()

    fun onDisconnect()
}
