// A stand-in for a K5 key, not the real thing: an NTAG I2C tag (FakeNtagI2cTag) whose device keeps
// records (the update server address and the customer code) and a key packet, and answers framed
// messages written to its SRAM: [length in hex characters, 2 bytes][body][CRC-16, 2 bytes], the CRC
// taken over the lower-case hex text of length and body.
package com.evraren.mobile.fakes

import com.evraren.mobile.sdk.data.c.CrcCalculator

/**
 * Holds [serverUrl] (record 8A, 130 bytes) and [customerCode] (record 8C, 34 bytes). A read of a
 * record (body: record, 3 bytes, time 4 bytes, counter 4 bytes) is answered with the request's
 * first 8 bytes, a status and the record. A write (body: 8B002015 and the packet) stores the packet
 * and is answered with 8B002015, a status and the packet's CRC. Every answer is followed by an ACK
 * block (body 06).
 */
class FakeK5Key(serverUrl: String, customerCode: String) : FakeNtagI2cTag() {

    private val records = mapOf(0x8A to serverUrl.toByteArray().copyOf(130), 0x8C to customerCode.toByteArray().copyOf(34))
    private var received = ByteArray(0)

    /** The last key packet written. */
    var keyPacket: ByteArray? = null
        private set

    /** Every answer frame sent, as lower-case hex. */
    val answers = mutableListOf<String>()

    override fun onMessage(bytes: ByteArray): ByteArray? {
        received += bytes
        val size = messageSize(received)
        if (received.size < size) {
            return null
        }
        val message = received.copyOf(size)
        received = ByteArray(0)
        val body = message.copyOfRange(2, size - 2)
        val answer = when {
            !hasValidCrc(message) -> byteArrayOf(0, 0, 0, 0) + STATUS_BAD_CRC
            records.containsKey(body[0].toInt() and 0xFF) -> body.copyOf(8) + STATUS_OK + records.getValue(body[0].toInt() and 0xFF)
            body.copyOf(4).contentEquals(WRITE_KEY_PACKET) -> {
                keyPacket = body.copyOfRange(4, body.size)
                WRITE_KEY_PACKET + STATUS_OK + crcBytes(keyPacket!!)
            }
            else -> body.copyOf(4) + STATUS_UNKNOWN
        }
        val frame = k5Frame(answer)
        answers += hex(frame)
        return frame.copyOf((frame.size + 63) / 64 * 64) + k5Frame(byteArrayOf(0x06))
    }

    companion object {
        val WRITE_KEY_PACKET = byteArrayOf(0x8B.toByte(), 0x00, 0x20, 0x15)
        val STATUS_OK = byteArrayOf(0, 0)
        val STATUS_BAD_CRC = byteArrayOf(0, 1)
        val STATUS_UNKNOWN = byteArrayOf(0, 2)

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        fun crcBytes(bytes: ByteArray): ByteArray {
            val crc = CrcCalculator.calculate(hex(bytes).toByteArray())
            return byteArrayOf((crc shr 8).toByte(), crc.toByte())
        }

        /** Message bytes given by the length field (hex characters / 2). */
        fun messageSize(message: ByteArray) = (((message[0].toInt() and 0xFF) shl 8) or (message[1].toInt() and 0xFF)) / 2

        fun k5Frame(body: ByteArray): ByteArray {
            val length = body.size * 2 + 8
            val head = byteArrayOf((length shr 8).toByte(), length.toByte()) + body
            return head + crcBytes(head)
        }

        fun hasValidCrc(message: ByteArray): Boolean {
            val size = messageSize(message)
            return message.size >= 4 && size in 4..message.size && crcBytes(message.copyOf(size - 2)).contentEquals(message.copyOfRange(size - 2, size))
        }
    }
}
