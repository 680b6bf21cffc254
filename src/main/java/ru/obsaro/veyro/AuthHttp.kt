/*
 * Sends authentication calls to one fixed origin over HttpURLConnection and returns the parsed
 * JSON body together with the raw Set-Cookie headers. A 401 maps to LoginRequired, and any other
 * non-2xx code maps to HttpFailure carrying the Retry-After delay. A 204 is treated as an empty
 * object, and other bodies are capped at one mebibyte. sessionCookie is a separate step: it takes
 * those header strings and returns the session credential with its Max-Age in seconds.
 */
package ru.obsaro.veyro

import java.io.ByteArrayOutputStream
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

internal object AuthHttp : AuthTransport {
    /**
     * 1 shl 20 is 1,048,576 bytes, the most the read loop will buffer.
     */
    private const val MAX_BYTES = 1 shl 20

    override fun request(base: String, path: String, body: JSONObject?, cookie: String): AuthResponse {
        // Only the fixed origin and paths under /api/ pass this check.
        require(base == BuildConfig.SERVER_URL && path.startsWith("/api/") && !path.startsWith("//")) {
            "Invalid authentication origin"
        }
        val connection = URL(base + path).openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx lands in the non-2xx failure branch and never
        // leaves the origin.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.requestMethod = if (body == null) "GET" else "POST"
        connection.setRequestProperty("Cookie", cookie)
        connection.setRequestProperty("Accept", "application/json")
        try {
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { output -> output.write(it.toString().toByteArray()) }
            }
            val code = connection.responseCode
            if (code == 401) throw Api.LoginRequired()
            if (code !in 200..299) {
                throw Api.HttpFailure(code, Api.retryAfterMillis(connection.getHeaderField("Retry-After")))
            }
            if (code != 204) Api.requireJsonContentType(connection.contentType)
            val text = if (code == 204) "{}" else connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    // The check runs after each chunk, so up to one 8 KB buffer past the cap is
                    // read before it fails.
                    require(output.size() <= MAX_BYTES) { "Authentication response too large" }
                }
                output.toString("UTF-8")
            }
            val cookies = LinkedHashMap<String, List<String>>()
            // Only Set-Cookie headers are kept, whatever their letter case, and they are then
            // flattened into a single list.
            connection.headerFields.forEach { (name, values) ->
                if (name.equals("Set-Cookie", ignoreCase = true)) cookies[name] = values
            }
            return AuthResponse(payload(text), cookies.values.flatten())
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Any parsed value that is not a JSON object, such as an array, raises InvalidPayload.
     */
    internal fun payload(data: String): JSONObject = Api.json(data) as? JSONObject ?: throw Api.InvalidPayload()

    fun sessionCookie(base: String, headers: List<String>): Pair<String, Long> {
        // One header can hold several cookies, and exactly one hm_session across all headers is
        // required.
        val cookies = headers.flatMap { HttpCookie.parse(it) }.filter { it.name == "hm_session" }
        require(cookies.size == 1) { "Missing or ambiguous Hub session cookie" }
        val cookie = cookies.single()
        // The cookie must be Secure, HttpOnly, root-scoped, bound to the base host (a leading dot
        // is ignored) and persistent with a positive Max-Age.
        require(cookie.secure && cookie.isHttpOnly && (cookie.path == null || cookie.path == "/") &&
            (cookie.domain == null || cookie.domain.removePrefix(".").equals(URI(base).host, true)) &&
            cookie.maxAge > 0) { "Invalid Hub session cookie scope" }
        require(Regex("[A-Za-z0-9_-]{16,256}").matches(cookie.value)) { "Invalid Hub session credential" }
        return cookie.value to cookie.maxAge
    }
}
