// A stand-in for an NFC reader device, not the real thing: an INfcTag.Stub behind an android.nfc.Tag
// that answers the reader side of the exchange NfcTagSession drives (session start, availability
// polls, request package, key packet writes, opening status).
package com.evraren.mobile.fakes

import android.nfc.TransceiveResult
import com.evraren.mobile.sdk.data.c.CrcCalculator
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds a reader of lock group [lockGroupId] (a UUID). After the session start it offers command 1,
 * hands out its request package (the group id encrypted with the IV and key the package carries),
 * offers command 2, then takes the key packet in numbered chunks. Once a whole packet with a valid
 * header and CRC has arrived, polls answer [status]; before that they answer 0 (nothing available).
 */
class FakeNfcReader(private val lockGroupId: String, var status: Byte) : FakeNfcATag(byteArrayOf(4, 1, 2, 3, 4, 5, 6)) {
    /** The phone id sent in the session start, or null before it. */
    private var phoneId: Long? = null
    /** True once a key packet with a valid header and CRC was written. */
    private var keyPacketAccepted = false

    private val random = SecureRandom()
    private val reads = ArrayDeque<ByteArray>()
    private var request = ByteArray(0)
    private var keyPacket = ByteArray(0)
    private var nextChunk = 1
    private var writes = 0
    /** The number of the write (1 is the session start) that is lost once, as when the tag leaves. */
    var lostWrite = 0

    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        if (data.isEmpty()) {
            val answer = reads.removeFirstOrNull() ?: byteArrayOf(if (keyPacketAccepted) status else 0)
            return TransceiveResult(0, answer)
        }
        if (data.size < 3 || data[0] != 0xA2.toByte() || data[1] != 0x8E.toByte()) return TransceiveResult(1, null)
        if (++writes == lostWrite) return TransceiveResult(2 /* tag lost */, null)
        if (phoneId == null) startSession(data.copyOfRange(2, data.size)) else takeChunk(data)
        return TransceiveResult(0, byteArrayOf(0x0A))
    }

    private fun startSession(message: ByteArray) {
        if (message.size != 9 || message[0] != 0x14.toByte()) return
        phoneId = ByteBuffer.wrap(message, 1, 8).long
        request = buildRequest()
        reads.addAll(listOf(byteArrayOf(1), request, byteArrayOf(2)))
    }

    /** Bytes 0-1 length in hex chars, 2-17 IV (4 and 5 double as the addresses), 19-50 key, 51-66 the encrypted group id. */
    private fun buildRequest(): ByteArray {
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val key = ByteArray(32).also { random.nextBytes(it) }
        val groupId = hexToBytes(lockGroupId.replace("-", ""))
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val out = ByteArray(67)
        out[0] = ((out.size * 2) shr 8).toByte(); out[1] = (out.size * 2).toByte()
        iv.copyInto(out, 2); key.copyInto(out, 19); cipher.doFinal(groupId).copyInto(out, 51)
        return out
    }

    private fun takeChunk(data: ByteArray) {
        // chunk 1 starts the key packet again
        if (data[2].toInt() == 1) { keyPacket = ByteArray(0); nextChunk = 1 }
        if (data[2].toInt() != nextChunk++) return
        keyPacket += data.copyOfRange(3, data.size)
        val length = ((keyPacket[0].toInt() and 0xFF) shl 8 or (keyPacket[1].toInt() and 0xFF)) / 2
        if (keyPacket.size < length) return
        val body = keyPacket.copyOfRange(0, keyPacket.size - 2)
        val crc = CrcCalculator.calculate(body.joinToString("") { "%02x".format(it) }.toByteArray())
        keyPacketAccepted = keyPacket.size == length && length > 16 &&
            body[2] == 0x86.toByte() && body[3] == 0.toByte() &&
            body[4] == request[4] && body[5] == request[5] &&
            keyPacket[length - 2] == (crc shr 8).toByte() && keyPacket[length - 1] == crc.toByte()
    }

    private fun hexToBytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

}
