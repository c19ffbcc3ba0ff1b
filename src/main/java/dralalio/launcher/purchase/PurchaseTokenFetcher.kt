/*
 * Trades a purchase record for a token by posting a login request with its purchase token, sku,
 * package name and device id, then checking the returned JWT. The call runs synchronously on the
 * given OkHttpClient and blocks the calling thread. HTTP, parsing, server and token failures
 * surface as a PVException whose error code names the failing step; a 401 is the only path that
 * returns null.
 */
package dralalio.launcher.purchase

import dralalio.launcher.backend.model.common.LoginRequest
import dralalio.launcher.backend.model.common.LoginResponse
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.MediaTypes
import dralalio.launcher.util.PVException
import com.auth0.android.jwt.JWT
import java.io.IOException
import kotlinx.serialization.SerializationException
import okhttp3.Request
import weather.JwtChecker
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

object PurchaseTokenFetcher {
    fun requestPurchaseToken(
        httpFmt: Json,
        resourceCache: OkHttpClient,
        purchaseRecord: PurchaseRecord,
        deviceUniqueIdentifier: String,
        billingConnection: ClientInfo.Data,
    ): String? {
        val logMessage = "requestValidJwt for purchase: ${purchaseRecord.sku}"

        val requestBody = httpFmt.encodeToString(
            LoginRequest.serializer(), LoginRequest(
                purchaseToken = purchaseRecord.purchaseToken,
                productId = purchaseRecord.sku,
                packageName = billingConnection.packageName,
                deviceId = deviceUniqueIdentifier
            )
        )

        val request = Request.Builder()
            .url(LicenceServer.url("https://backend.example", "/api/login"))
            .post(requestBody.toRequestBody(MediaTypes.json))
            .build()

        val response = try {
            resourceCache.newCall(request).execute()
        } catch (e: IOException) {
            throw PVException(PVException.ErrorCode.Network, purchaseRecord, e)
        } catch (e: IllegalStateException) {
            throw PVException(PVException.ErrorCode.Network, purchaseRecord, e)
        }

        // use closes the response on every path, including the early return and each throw inside
        // the block.
        val loginResponse = response.use {
            when (val httpCode = response.code) {
                200 -> {} //we good
                404 -> throw PVException(PVException.ErrorCode.NotFound, purchaseRecord, HttpException(httpCode))
                // Because use is inline, this return exits requestPurchaseToken itself, so the
                // caller gets null for an unauthorized purchase.
                401 -> return null
                else -> throw PVException(PVException.ErrorCode.Unexpected, purchaseRecord, HttpException(httpCode))
            }

            try {
                val responseBody = response.body ?: throw PVException(
                    PVException.ErrorCode.Unexpected, purchaseRecord, RuntimeException("Empty response body")
                )

                // The body is read once as a string and then closed; a read failure arrives as
                // IOException and bad JSON as SerializationException, and both map to Unexpected.
                responseBody.use { httpFmt.decodeFromString(LoginResponse.serializer(), it.string()) }
            } catch (e: SerializationException) {
                throw PVException(PVException.ErrorCode.Unexpected, purchaseRecord, e)
            } catch (e: IOException) {
                throw PVException(PVException.ErrorCode.Unexpected, purchaseRecord, e)
            }
        }

        // The error field is tested before the token, so a response carrying both is still treated
        // as a failure.
        if (loginResponse.error != null) {
            throw PVException(PVException.ErrorCode.Unexpected, purchaseRecord, RuntimeException("Server error: ${loginResponse.error}"))
        }

        val newJwtString = loginResponse.token ?: throw PVException(PVException.ErrorCode.Unexpected, purchaseRecord, RuntimeException("Token is null"))

        try {
            // Building the JWT parses the string, so a malformed token fails here before
            // JwtChecker.check sees it.
            val newJwt = JWT(newJwtString)
            JwtChecker.check(newJwt, billingConnection)
            //check if there is still enough time in the token
            if (newJwt.isExpired(1 * 60 * 60 /* 1 hour*/)) {
                throw PVException(PVException.ErrorCode.TokenExpired, purchaseRecord, null)
            }
            // Returns the raw string rather than the parsed JWT, so callers get exactly what the
            // server sent.
            return newJwtString
        } catch (e: Exception) {
            throw PVException(PVException.ErrorCode.InvalidJwt, purchaseRecord, e)
        }
    }
}
