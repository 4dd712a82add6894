package com.evraren.mobile.sdk.data.c.e

import com.evraren.mobile.sdk.b.HexUtils
import com.evraren.mobile.sdk.b.MutualDataRequest
import com.evraren.mobile.sdk.b.ServerClock
import com.evraren.mobile.sdk.data.c.e.d.BlackListData
import com.evraren.mobile.sdk.data.c.e.d.MutualDataResponse
import com.evraren.mobile.sdk.data.c.e.d.SessionData
import com.evraren.mobile.sdk.data.database.entity.LockGroupProgrammingPacket
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.Key
import java.security.SecureRandom
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Messages between the phone and an NFC lock. A message is a 2-byte length, a message type and
 * the payload; the length counts hex characters (two per byte) of all three, and the message is
 * zero-padded to whole 64-byte SRAM blocks. Messages from the phone end with an 8-byte
 * HMAC-SHA256 of type and data under the session key.
 */
internal object LockProtocol {

    private const val BLOCK_SIZE = 64
    private const val MAC_SIZE = 8
    private const val MUTUAL_DATA_TYPE: Byte = 0x81.toByte()
    /** The lock's answer to the mutual data: 48 bytes encrypted with the session key and IV. */
    private const val MUTUAL_DATA_ANSWER_SIZE = 48
    /** Lock time counts seconds from 2007-01-01 UTC. */
    private const val SECONDS_1970_TO_2007 = 1167609600L

    // Lock group programming packet types, as the server hands them out.
    private const val PACKET_LOCK_TASK = "1"
    private const val PACKET_FULL_BLOCK_LIST = "2"
    private const val PACKET_BLOCK_LIST_INCREMENT = "3"
    private const val PACKET_LOG_READ = "4"

    private val random = SecureRandom()

    /**
     * The mutual data block carries the lock time (from the server clock when one is known), a
     * new auth IV and session key. Each lock group gives the first 4 bytes of the MD5 of its
     * customer code as its locking system; with none of them the request cannot be made (null).
     */
    fun createMutualDataRequest(session: SessionData, serverClock: ServerClock?): MutualDataRequest? {
        val lockingSystems = session.lockGroupList.orEmpty().mapNotNull { lockGroup ->
            lockGroup.code?.let { HexUtils.md5Hex(it) }?.let { HexUtils.hexToBytes(it).copyOf(4) }
        }
        if (lockingSystems.isEmpty()) {
            return null
        }
        val time = ((serverClock?.currentTime ?: Date()).time / 1000L - SECONDS_1970_TO_2007).toInt()
        val authIv = ByteArray(16).also { random.nextBytes(it) }
        val authKeyBytes = ByteArray(16).also { random.nextBytes(it) }
        val data = ByteBuffer.allocate(4 + 16 + 16).putInt(time).put(authIv).put(authKeyBytes).array()
        return MutualDataRequest(message(data, MUTUAL_DATA_TYPE), lockingSystems, "%08X".format(time),
            authIv, SecretKeySpec(authKeyBytes, "AES"), authKeyBytes)
    }

    /**
     * Decrypts the lock's answer. Null when it is no mutual data answer or cannot be decrypted.
     */
    fun readMutualDataResponse(answer: ByteArray, request: MutualDataRequest?, session: SessionData): MutualDataResponse? {
        val payload = payload(answer)
        if (request == null || payload == null || answer[2] != MUTUAL_DATA_TYPE || payload.size < MUTUAL_DATA_ANSWER_SIZE) {
            return null
        }
        val data = try {
            crypt(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", request, payload.copyOf(MUTUAL_DATA_ANSWER_SIZE))
        } catch (e: GeneralSecurityException) {
            return null
        }
        val buffer = ByteBuffer.wrap(data, 20, MUTUAL_DATA_ANSWER_SIZE - 20)
        buffer.int // the lock's serial number
        val lockingSystem = data.copyOfRange(16, 20)
        return MutualDataResponse(
            lockGroupId = HexUtils.bytesToHex(data.copyOfRange(0, 16)),
            lockSwVersion = buffer.int.toLong() and 0xFFFFFFFFL,
            blockListVersion = buffer.int,
            phoneKeyZone = buffer.short.toInt() and 0xFFFF,
            onlineCheckNeeded = buffer.get().toInt(),
            lockDaylightVersion = buffer.get().toInt(),
            mcuManuInfo = HexUtils.bytesToHex(data.copyOfRange(36, 40)),
            openingHex = HexUtils.bytesToHex(data.copyOfRange(40, 44)),
            lockingSystemIdOk = request.lockingSystemBytesList.any { it.contentEquals(lockingSystem) }
        )
    }

    /**
     * Picks the stored packets by type (the last of a type wins). Block list packets start with
     * the zone id and the version (16 bits each); an increment then has the version it leads to.
     */
    fun readBlackListData(packets: List<LockGroupProgrammingPacket>): BlackListData {
        fun packet(type: String) = packets.lastOrNull { it.packetType == type }?.packetData.orEmpty()
        val fullBlockList = packet(PACKET_FULL_BLOCK_LIST)
        val increment = packet(PACKET_BLOCK_LIST_INCREMENT)
        return BlackListData(packet(PACKET_LOCK_TASK), fullBlockList, field(fullBlockList, 1), increment,
            field(increment, 1), field(increment, 2), field(fullBlockList.ifEmpty { increment }, 0),
            packet(PACKET_LOG_READ))
    }

    /** The 16-bit big-endian value at the given index of a hex packet, 0 when it is shorter. */
    private fun field(packetHex: String, index: Int): Int {
        return if (packetHex.length >= index * 4 + 4) packetHex.substring(index * 4, index * 4 + 4).toInt(16) else 0
    }

    fun frame(data: ByteArray, messageType: Byte, key: Key): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.encoded, "HmacSHA256"))
        mac.update(messageType)
        return message(data + mac.doFinal(data).copyOf(MAC_SIZE), messageType)
    }

    private fun message(payload: ByteArray, messageType: Byte): ByteArray {
        val length = 3 + payload.size
        val message = ByteArray((length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE)
        message[0] = (length * 2 shr 8).toByte()
        message[1] = (length * 2).toByte()
        message[2] = messageType
        payload.copyInto(message, 3)
        return message
    }

    /** The payload of a lock message; null when the length in its header does not fit. */
    fun payload(message: ByteArray): ByteArray? {
        if (message.size < 3) {
            return null
        }
        val length = (((message[0].toInt() and 0xFF) shl 8) or (message[1].toInt() and 0xFF)) / 2
        return if (length < 3 || length > message.size) null else message.copyOfRange(3, length)
    }

    fun keyPacketBytes(packetData: String): ByteArray {
        return HexUtils.hexToBytes(packetData)
    }

    /** The opening time (seconds, 16 bits) and the key packet, encrypted with the session key. */
    fun buildKeyMessage(keyPacket: ByteArray, session: SessionData): ByteArray {
        val data = ByteBuffer.allocate(2 + keyPacket.size).putShort((session.openTime ?: 0).toShort()).put(keyPacket).array()
        return crypt(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", session.mutualDataRequest!!, data)
    }

    private fun crypt(mode: Int, transformation: String, request: MutualDataRequest, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(mode, request.authKey, IvParameterSpec(request.authIv))
        return cipher.doFinal(data)
    }
}
