/*
 * Compares two claims of a decoded licence token with the client's own data and throws
 * IllegalStateException at the first mismatch, checking the package before the device.
 */
package weather

import com.auth0.android.jwt.JWT
import dralalio.launcher.purchase.ClientInfo

/**
 * Checks that a licence JWT from the server was issued to this installation: its `packageName`
 * and `deviceId` claims must be the ones the login sent.
 */
object JwtChecker {

    fun check(jwt: JWT, client: ClientInfo.Data) {
        // A missing claim reads as null, which passes only if the client's value is null as well.
        val packageName = jwt.getClaim("packageName").asString()
        check(packageName == client.packageName) { "JWT issued for package $packageName" }
        val deviceId = jwt.getClaim("deviceId").asString()
        check(deviceId == client.deviceId) { "JWT issued for another device" }
    }
}
