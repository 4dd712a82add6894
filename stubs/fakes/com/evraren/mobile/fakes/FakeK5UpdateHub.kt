// A stand-in for the K5 update server's SignalR hub, not the real thing: a MockWebServer on
// 127.0.0.1 answering the negotiate POST and a WebSocket speaking SignalR's JSON hub protocol
// (handshake, invocations split by 0x1E). Register -> Registered, BeginReceivingData ->
// DataToGatewayApp with a write of the key packet kept for the customer code, and the key's answer
// in DataFromGatewayApp -> NoMoreJobs once the answer shows the packet stored.
package com.evraren.mobile.fakes

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.util.Collections

/** Keeps one key packet to write per customer code in [keyPackets]. */
class FakeK5UpdateHub(private val keyPackets: Map<String, ByteArray>) {

    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val url = "http://127.0.0.1:${server.port}/hub"

    /** The key answers (lower-case hex frames) that confirmed a stored packet. */
    val answers: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private fun answer(request: RecordedRequest): MockResponse = when {
        request.method == "POST" && request.requestUrl!!.encodedPath == "/hub/negotiate" -> MockResponse().setBody(
            JSONObject().put("connectionId", "c${request.sequenceNumber}").put("connectionToken", "t${request.sequenceNumber}")
                .put("negotiateVersion", 1).put("availableTransports", JSONArray().put(
                    JSONObject().put("transport", "WebSockets").put("transferFormats", JSONArray().put("Text")))).toString())
        request.getHeader("Upgrade").equals("websocket", true) -> MockResponse().withWebSocketUpgrade(Session())
        else -> MockResponse().setResponseCode(404)
    }

    fun shutdown() = server.shutdown()

    private inner class Session : WebSocketListener() {
        private var handshakeDone = false
        private var keyPacket: ByteArray? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            text.split('\u001e').filter { it.isNotEmpty() }.forEach { handle(webSocket, JSONObject(it)) }
        }

        // The Java client sends its messages as binary frames of UTF-8 text.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}

        private fun handle(webSocket: WebSocket, message: JSONObject) {
            if (!handshakeDone) {
                handshakeDone = message.optString("protocol") == "json" && message.optInt("version") == 1
                webSocket.send((if (handshakeDone) "{}" else """{"error":"Unsupported protocol"}""") + "\u001e")
                return
            }
            if (message.getInt("type") != 1) {
                return // pings and closes need no answer
            }
            val arguments = message.getJSONArray("arguments")
            when (message.getString("target")) {
                "Register" -> {
                    keyPacket = keyPackets[arguments.getJSONObject(0).getString("CustomerCode")]
                    send(webSocket, "Registered", JSONArray().put(if (keyPacket == null) 0 else 1).put("jobs"))
                }
                "BeginReceivingData" -> sendJobOrDone(webSocket)
                "DataFromGatewayApp" -> {
                    val frame = hexToBytes(arguments.getString(0).trim('\u0002', '\u0003'))
                    val body = if (FakeK5Key.hasValidCrc(frame)) frame.copyOfRange(2, frame.size - 2) else null
                    val packet = keyPacket
                    if (packet != null && body != null && body.contentEquals(FakeK5Key.WRITE_KEY_PACKET + FakeK5Key.STATUS_OK + FakeK5Key.crcBytes(packet))) {
                        answers += FakeK5Key.hex(frame)
                        keyPacket = null
                        sendJobOrDone(webSocket)
                    } else if (body == null || !body.contentEquals(byteArrayOf(0x06))) {
                        webSocket.close(1011, "Unexpected answer from the key.") // anything but an ACK
                    }
                }
            }
        }

        private fun sendJobOrDone(webSocket: WebSocket) {
            val packet = keyPacket
            if (packet == null) {
                send(webSocket, "NoMoreJobs", JSONArray())
            } else {
                send(webSocket, "DataToGatewayApp", JSONArray().put(FakeK5Key.hex(FakeK5Key.k5Frame(FakeK5Key.WRITE_KEY_PACKET + packet))))
            }
        }

        private fun send(webSocket: WebSocket, target: String, arguments: JSONArray) {
            webSocket.send(JSONObject().put("type", 1).put("target", target).put("arguments", arguments).toString() + "\u001e")
        }

        private fun hexToBytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
