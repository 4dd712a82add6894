// A stand-in for an NFC lock behind an NTAG I2C tag, not the real lock: it answers the lock info
// page reads and plays the lock's side of the SDK's lock protocol over the SRAM pass-through
// (mutual data, lock group programming packets, the key packet of its lock group).
package com.evraren.mobile.fakes

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.HexFormat
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class FakeNfcLock(
    lockGroupId: String,
    /** The customer code of the lock's locking system. */
    private val customerCode: String,
    private val serialNumber: Long = 0x1234ABCD,
    packetType: Int = 0,
    batteryLevel: Int = 3000
) : FakeNtagI2cTag() {

    /** The result code the lock answers a key packet of its own lock group with. */
    var resultCode = 0
    /** Block list version as the lock reports it in the mutual data. */
    var blockListVersion = 0
    var blockListZone = 0
    /** Lock group programming packets the lock has taken, in order. */
    val receivedPackets = mutableListOf<String>()
    /** When set, the lock asks for an online check of the key packet (message 135) instead of answering it. */
    var asksOnlineCheck = false
    /** The opening time of the last key packet the lock accepted, -1 before. */
    var openTime = -1

    private val groupIdBytes = HexFormat.of().parseHex(lockGroupId.replace("-", ""))
    private val received = ByteArrayOutputStream()
    private var messageLength = 0
    private var key: SecretKeySpec? = null
    private var sessionIv = ByteArray(16)

    init {
        // page 24: serial number, then the packet type as two decimal digits in byte 5
        ByteBuffer.wrap(memory, 24 * 4, 16).putInt(serialNumber.toInt()).put(0).put(packetType.toByte())
        // page 32: battery level
        ByteBuffer.wrap(memory, 32 * 4, 16).putShort(batteryLevel.toShort())
    }

    override fun onMessage(bytes: ByteArray): ByteArray? {
        if (received.size() == 0) {
            messageLength = (((bytes[0].toInt() and 0xFF) shl 8) or (bytes[1].toInt() and 0xFF)) / 2
        }
        received.write(bytes)
        if (received.size() < messageLength) return null
        val message = received.toByteArray().copyOf(messageLength)
        received.reset()
        val data = message.copyOfRange(3, message.size)
        return when (message[2].toInt() and 0xFF) {
            0x81 -> mutualData(data)
            0x82 -> verified(message[2], data)?.let { programmingPacket(it) }
            0x86 -> verified(message[2], data)?.let { if (asksOnlineCheck) message(135, ByteArray(48)) else keyPacket(it) }
            else -> null
        }
    }

    /** Takes the lock time, IV and session key; answers with the lock's data under them. */
    private fun mutualData(data: ByteArray): ByteArray {
        sessionIv = data.copyOfRange(4, 20)
        key = SecretKeySpec(data.copyOfRange(20, 36), "AES")
        val lockingSystem = MessageDigest.getInstance("MD5").digest(customerCode.toByteArray()).copyOf(4)
        val answer = ByteBuffer.allocate(48).put(groupIdBytes).put(lockingSystem).putInt(serialNumber.toInt())
            .putInt(SW_VERSION).putInt(blockListVersion).putShort(blockListZone.toShort())
            .put(0).put(0).putInt(MCU_INFO).array()
        return message(0x81, crypt(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", answer))
    }

    private fun programmingPacket(packet: ByteArray): ByteArray {
        receivedPackets.add(HexFormat.of().formatHex(packet))
        // the log entry names the lock, the count of packets taken and the packet's first bytes
        val log = ByteBuffer.allocate(9).putInt(serialNumber.toInt()).put(receivedPackets.size.toByte())
            .put(packet, 0, 4).array()
        return message(130, log)
    }

    private fun keyPacket(data: ByteArray): ByteArray {
        val plain = ByteBuffer.wrap(crypt(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", data))
        val time = plain.short.toInt() and 0xFFFF
        var ownGroup = false
        while (plain.remaining() >= 36) {
            val record = plain.position()
            val length = plain.getShort(record + 25).toInt() and 0xFFFF
            val recordData = ByteArray(length).also { plain.position(record + 36).get(it) }
            if (plain.get(record + 2) == GROUP_RECORD && recordData.contentEquals(groupIdBytes)) ownGroup = true
        }
        if (ownGroup) openTime = time
        val log = ByteBuffer.allocate(48).putInt(serialNumber.toInt()).putShort(time.toShort()).put(groupIdBytes)
            .putShort(46, (if (ownGroup) resultCode else NO_ACCESS).toShort()).array()
        return message(133, log)
    }

    /** The data without its MAC when the MAC is right under the session key, else null. */
    private fun verified(type: Byte, data: ByteArray): ByteArray? {
        val body = data.copyOf(data.size - 8)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key!!.encoded, "HmacSHA256")); update(type) }
        return if (mac.doFinal(body).copyOf(8).contentEquals(data.copyOfRange(body.size, data.size))) body else null
    }

    private fun crypt(mode: Int, transformation: String, data: ByteArray): ByteArray =
        Cipher.getInstance(transformation).apply { init(mode, key, IvParameterSpec(sessionIv)) }.doFinal(data)

    private fun message(type: Int, payload: ByteArray): ByteArray {
        val length = (3 + payload.size) * 2
        return byteArrayOf((length shr 8).toByte(), length.toByte(), type.toByte()) + payload
    }

    companion object {
        private const val GROUP_RECORD: Byte = 0x01
        private const val EXPIRY_RECORD: Byte = 0x03
        private const val NO_ACCESS = 0x0101
        private const val SW_VERSION = 800
        private const val MCU_INFO = 0x0A0B0C0D

        /**
         * A key packet as the SDK stores it (hex): records of a 34-byte header, 2 more bytes and
         * data, the type in byte 2 and the data length in bytes 25-26. A group record holds the
         * lock group id; the expiry record holds the validity in seconds in bytes 31-33.
         */
        fun keyPacketHex(lockGroupId: String, expirySeconds: Int): String {
            val groupId = HexFormat.of().parseHex(lockGroupId.replace("-", ""))
            val packet = ByteBuffer.allocate(36 + groupId.size + 36)
            packet.put(2, GROUP_RECORD).putShort(25, groupId.size.toShort()).position(36)
            packet.put(groupId)
            val expiry = packet.position()
            packet.put(expiry + 2, EXPIRY_RECORD).putShort(expiry + 31, (expirySeconds shr 8).toShort())
                .put(expiry + 33, expirySeconds.toByte())
            return HexFormat.of().formatHex(packet.array())
        }
    }
}
