/*
 * SigningKeys holds a stored public/private key string pair and a mutable id. Its companion offers
 * static helpers for lock communication: reading text from an NFC intent, splitting byte arrays
 * into chunks, and converting lock packets. decodePacket pulls an IV, an AES key and one encrypted
 * block from fixed offsets and AES-CBC decrypts them into a LockData. encodePacket then uses that
 * LockData's key, IV and address bytes to encrypt and frame an outgoing hex message, so a packet
 * must be decoded before a reply can be encoded.
 */
package com.evraren.mobile.sdk.data.database.c

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import com.evraren.mobile.sdk.b.HexUtils
import com.evraren.mobile.sdk.b.ReaderRequestPackageResponse as LockData
import com.evraren.mobile.sdk.data.c.CrcCalculator
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.util.Arrays
import java.util.Locale
import java.util.Random
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil
import kotlin.math.min

interface SigningKeyDao {
    class SigningKeys(val publicKey: String, val privateKey: String) {
        companion object {
            /**
             * Returns null on any crypto failure. With NoPadding, the message length must be a
             * multiple of 16 bytes. aesKey is zero-filled in place on every path, which is why
             * callers pass a copy.
             */
            private fun encryptAes(message: ByteArray, aesKey: ByteArray, iv: ByteArray) : ByteArray? {
                val ivSpec = IvParameterSpec(iv)
                val keySpec = SecretKeySpec(aesKey, "AES")
                var raw: ByteArray? = null
                try {
                    val cipher = Cipher.getInstance("AES/CBC/NoPadding")
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
                    raw = cipher.doFinal(message)
                } catch (e: GeneralSecurityException) {
                    e.printStackTrace()
                }
                Arrays.fill(aesKey, 0.toByte())
                return raw
            }
            /**
             * Returns the plaintext as a hex string, or an empty string when the cipher cannot be
             * created, initialised or run.
             */
            private fun decryptAes(message: ByteArray, aesKey: ByteArray, iv: ByteArray) : String {
                val cipher: Cipher
                try {
                    cipher = Cipher.getInstance("AES/CBC/NoPadding")
                } catch (e: GeneralSecurityException) {
                    return ""
                }
                val keySpec = SecretKeySpec(aesKey, "AES")
                val ivSpec = IvParameterSpec(iv)
                try {
                    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
                } catch (e: GeneralSecurityException) {
                    e.printStackTrace()
                    return ""
                }
                try {
                    return HexUtils.bytesToHex(cipher.doFinal(message))
                } catch (e: GeneralSecurityException) {
                    e.printStackTrace()
                    return ""
                }
            }
            @JvmStatic
            fun parseNfcText(intent: Intent) : String? {
                val action = intent.action
                // Other intent actions return null. A matching intent without EXTRA_NDEF_MESSAGES
                // also returns null.
                if (NfcAdapter.ACTION_TAG_DISCOVERED == action
                    || NfcAdapter.ACTION_TECH_DISCOVERED == action
                    || NfcAdapter.ACTION_NDEF_DISCOVERED == action
                ) {
                    val rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
                    if (rawMsgs != null) {
                        // Only the first NDEF message is read, even when the intent carries
                        // several.
                        val msg = rawMsgs[0] as NdefMessage
                        val bytes = msg.toByteArray()
                        if (bytes.size < 4) return null
                        // Drops the first three bytes and the last byte of the serialized message,
                        // then trims spaces and control characters. A 10-byte message keeps bytes
                        // 3 through 8, which is 6 bytes. The size check avoids an invalid range
                        // for inputs shorter than 4 bytes, and a 4-byte input gives an empty
                        // string.
                        val result = bytes.copyOfRange(3, bytes.size - 1)
                        return String(result, StandardCharsets.UTF_8).trim { it <= ' ' }
                    }
                }
                return null
            }
            @JvmStatic
            fun chunk(input: ByteArray, size: Int) : Array<ByteArray> {
                // Every chunk holds size bytes except the last, which holds the remainder. For 10
                // bytes and size 4 this gives 3 chunks of 4, 4 and 2 bytes. An empty input gives
                // an empty array.
                val chunkNum = ceil(input.size.toDouble() / size).toInt()
                val output = arrayOfNulls<ByteArray>(chunkNum)
                for (i in 0 until chunkNum) {
                    val start = i * size
                    val length = min(input.size - start, size)
                    val temp = ByteArray(length)
                    System.arraycopy(input, start, temp, 0, length)
                    output[i] = temp
                }
                return output.requireNoNulls() // trick for type casting
            }
            // Reads the IV (bytes 2..17), AES key (19..50) and encrypted block (51..66) from a lock packet
            @JvmStatic
            fun decodePacket(data: ByteArray) : LockData {
                // data must hold at least 67 bytes, or arraycopy throws IndexOutOfBoundsException.
                val iv = ByteArray(16)
                System.arraycopy(data, 2, iv, 0, 16)
                val key = ByteArray(32)
                System.arraycopy(data, 19, key, 0, 32)
                val encrypted = ByteArray(16)
                System.arraycopy(data, 51, encrypted, 0, 16)
                // A 16-byte block decrypts to 32 hex characters, or to an empty string on failure.
                val output = decryptAes(encrypted, key, iv)
                // data[4] and data[5] fall inside the IV range and are passed on as the address
                // bytes. The key array itself is kept, not zeroed.
                return LockData(output, data[4], data[5], key, iv)
            }
            // Encrypts hex chars 18..49 of the message, then adds a 14-byte header and a 2-byte checksum
            @JvmStatic
            fun encodePacket(message: String, key: LockData) : ByteArray {
                // Hex characters 18 to 49 are 16 bytes, exactly one AES block, as NoPadding needs.
                // message must therefore have at least 50 characters.
                val encrypted = message.substring(18, 50)
                // The key is copied because encryptAes zeroes its key argument. The !! throws if
                // encryption failed. The ciphertext hex takes the place of the plaintext hex
                // before the whole message becomes bytes.
                val messageData = HexUtils.hexToBytes(message.replace(encrypted, HexUtils.bytesToHex(encryptAes(HexUtils.hexToBytes(encrypted), key.aes256Key.copyOf(), key.keyPacketIv)!!)))
                val header = ByteArray(14)
                // Current Unix time in seconds minus a fixed offset, written as lowercase hex.
                val sessionId = String.format("%x", ((System.currentTimeMillis() / 1000.0) - 1.1676096E9).toInt())
                // Counts the hex characters of the final output. The 14-byte header gives 28, the
                // 2-byte CRC gives 4, and each message byte gives 2, so a 20-byte message gives
                // 72.
                val packetLength = (messageData.size * 2) + 28 + 4
                // nextInt gives 0 to 16777213, so packetId ranges from 1 to 16777214. It always
                // fits in 24 bits, which means header[10] is always zero.
                val packetId = Random().nextInt(16777214) + 1
                val sessionIdBytes = HexUtils.hexToBytes(sessionId)
                // The length is stored big-endian in two bytes, so values above 65535 lose their
                // high bits.
                header[0] = (packetLength shr 8).toByte()
                header[1] = packetLength.toByte()
                header[2] = 0x86.toByte()
                header[3] = 0x00.toByte()
                header[4] = key.senderAddress
                header[5] = key.receiverAddress
                // sessionIdBytes must hold at least four bytes, which means the hex string needs
                // at least eight digits.
                header[6] = sessionIdBytes[0]
                header[7] = sessionIdBytes[1]
                header[8] = sessionIdBytes[2]
                header[9] = sessionIdBytes[3]
                header[10] = (packetId shr 24).toByte()
                header[11] = (packetId shr 16).toByte()
                header[12] = (packetId shr 8).toByte()
                header[13] = packetId.toByte()
                val packet = ByteArray(header.size + messageData.size)
                System.arraycopy(header, 0, packet, 0, header.size)
                System.arraycopy(messageData, 0, packet, header.size, messageData.size)
                // The CRC is computed over the lowercase hex text of header plus message, taken as
                // bytes, not over the raw packet bytes. Its low 16 bits are appended big-endian.
                val checksum = CrcCalculator.calculate(HexUtils.bytesToHex(packet).lowercase(Locale.getDefault()).toByteArray())
                val crc = byteArrayOf((checksum shr 8).toByte(), checksum.toByte())
                val output = ByteArray(packet.size + crc.size)
                System.arraycopy(packet, 0, output, 0, packet.size);
                System.arraycopy(crc, 0, output, packet.size, crc.size)
                return output
            }
        }

        /**
         * Declared outside the constructor, so it starts at 0 and can be set after construction.
         */
        var id: Int = 0
    }

}
