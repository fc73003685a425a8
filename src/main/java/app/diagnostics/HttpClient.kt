/*
 * Sends one JSON POST to a fixed events endpoint and returns the whole response body with its
 * status code. post opens the connection, applies caller headers, writes the body, then picks a
 * gzip or plain UTF-8 reader based on the response headers via hasGzipEncoding.
 */
package app.diagnostics

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream

internal class HttpClient(val headers: HashMap<String, String>?) {

    val endpoint: URL = URL("https://api.sdk-service.example/supply_api/v4/events")

    companion object {

        // Scans every value of every response header, so a gzip token in any header, not only
        // Content-Encoding, selects decompression.
        internal fun hasGzipEncoding(connection: URLConnection): Boolean {
            for(hKey in connection.headerFields.keys) {
                for(hVal in connection.headerFields[hKey]!!) {
                    if(hVal.contains("gzip")) return true
                }
            }
            return false
        }

    }

    fun post(payload: String): HttpResponse {
        val instream: BufferedReader
        val body = payload.toByteArray()
        val method = "POST"
        val conn = (endpoint.openConnection() as HttpURLConnection).apply {
            useCaches = false
            doInput = true
            doOutput = method != "DELETE"
            useCaches = false
            connectTimeout = 30000
            readTimeout = 30000
            requestMethod = method
            // Caller headers go first, so a caller's Content-Type or Accept is replaced by the two
            // lines below.
            headers?.let { headers ->
                for (key in headers.keys) {
                    setRequestProperty(key, headers[key])
                }
            }
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            requestMethod = method

            if (method != "DELETE") {
                // Writing the body sends the request; use closes the stream once it is written.
                val outStream = BufferedOutputStream(outputStream)
                outStream.use {
                    outStream.write(body)
                    outStream.flush()
                }
            }
        }
        if (hasGzipEncoding(conn)) {
            instream = BufferedReader(
                InputStreamReader(
                    GZIPInputStream(conn.inputStream),
                    StandardCharsets.UTF_8
                ),
                8192
            )
        } else {
            instream = BufferedReader(
                InputStreamReader(
                    conn.inputStream, "UTF-8"
                ), 8192
            )
        }
        var inputLine: String?
        val response = StringBuilder()
        instream.use { reader ->
            while (reader.readLine().also { inputLine = it } != null) response.append(inputLine)
        }
        return HttpResponse().apply {
            this.response = response.toString()
            // Read after the body, so the status comes from the exchange that has already
            // completed.
            responseCode = conn.responseCode
        }
    }



}
