/*
 * Builds a dynamic proxy of one interface type, loaded by that type's class loader, that sends
 * every call to the handler.
 */
package app.boundary

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

object BoundaryCasts {
    /** An object of the boundary type whose calls go to the handler. */
    @JvmStatic fun castTo(type: Class<*>, handler: InvocationHandler): Any =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type), handler)
}
