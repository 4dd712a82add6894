/*
 * Turns an NFC tag into a connected NfcSessionChannel delivered through a Single, and offers hex
 * and digest helpers that other code reaches through the HexUtils alias. createReader runs
 * buildReader only on subscription. buildReader looks up an NfcReader for the tag, connects it
 * with one retry after an IOException, and wraps it with the given subject. A failure, or no
 * reader for the tag, ends the Single with an IllegalStateException. The helpers keep no state.
 */
package com.evraren.mobile.sdk.b

import android.nfc.Tag

import com.evraren.mobile.sdk.data.c.e.NfcSessionChannel
import com.evraren.mobile.sdk.data.c.e.a.NfcReader

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.subjects.PublishSubject

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal typealias HexUtils = NfcReaderProvider.HexUtils

internal class NfcReaderProvider (private val tag: Tag?) {

    companion object HexUtils {
        @JvmStatic
        fun bytesToHex(bytes: ByteArray): String {
            val hexArray = "0123456789ABCDEF".toCharArray()
            // Each byte gives two uppercase characters, high nibble first, so 0x3C gives "3C".
            val hexChars = CharArray(bytes.size * 2)
            for (j in bytes.indices) {
                // Masking removes sign extension, so the byte -1 becomes 255 and gives "FF".
                val v = bytes[j].toInt() and 0xFF
                hexChars[j * 2] = hexArray[v ushr 4]
                hexChars[j * 2 + 1] = hexArray[v and 0x0F]
            }
            return String(hexChars)
        }

        @JvmStatic
        fun xorHex(str1: String, str2: String): String {
            // The result has str1's length, so str2 must be at least as long or indexing throws.
            // For example, 'A' and '5' give 10 xor 5 = 15, which is "F".
            val xArray = CharArray(str1.length)
            for (i in 0 until str1.length) {
                val int1 = hexCharValue(str1[i])
                val int2 = hexCharValue(str2[i])
                val xor  = int1 xor int2
                if (xor in 0..15) {
                    xArray[i] = "0123456789ABCDEF"[xor]
                } else {
                    throw IllegalArgumentException()
                }
            }

            return String(xArray)
        }

        /**
         * Accepts either case; any other character throws IllegalArgumentException.
         */
        private fun hexCharValue(c :Char) : Int {
            if (c >= '0' && c <= '9') {
                return c - '0'
            } else if (c >= 'A' && c <= 'F') {
                return c - 'A' + 10
            } else if (c >= 'a' && c <= 'f') {
                return c - 'a' + 10
            } else {
                throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun md5Hex (message: String): String? {
            try {
                val md = MessageDigest.getInstance("MD5")
                md.reset()
                val buffer = message.toByteArray()
                md.update(buffer)
                val digest = md.digest()
                var hexStr = ""
                for (i in digest.indices) {
                    // Character.forDigit yields lowercase, so the 16-byte digest becomes 32
                    // lowercase characters, unlike bytesToHex.
                    hexStr += Character.forDigit((digest[i].toInt() and 0xf0) shr 4, 16)
                    hexStr += Character.forDigit(digest[i].toInt() and 0x0f, 16)
                }
                return hexStr
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            // Null is returned only when the MD5 algorithm is unavailable.
            return null
        }

        @JvmStatic
        fun hexToBytes(hex: String): ByteArray {
            val len = hex.length
            // Each pair becomes one byte, so "7F01" gives 127 and 1; with an odd length the last
            // pair reads past the end and throws.
            val data = ByteArray(len / 2)
            var i = 0
            while (i < len) {
                data[i / 2] = ((Character.digit(hex[i], 16) shl 4)
                        + Character.digit(hex[i + 1], 16)).toByte()
                i += 2
            }
            return data
        }

        @JvmStatic
        fun hexToString(s: String): String {
            val len = s.length
            val out = StringBuilder(len / 2)
            for (i in 0 until len step 2) {
                // Each pair becomes the character with that code, so "41" gives 'A'; a non-hex
                // character throws with that character as the message.
                out.append(((hexDigitValue(s[i]) shl 4) or hexDigitValue(s[i + 1])).toChar())
            }
            return out.toString()
        }


        @JvmStatic
        fun stringToHexCodes(s: String): String {
            val strArr=s.toCharArray()
            val result = StringBuilder()
            var i = 0
            while (i < strArr.size) {
                // Integer.toHexString does not pad, so 'A' gives "41" but a code below 0x10 gives
                // a single lowercase digit.
                result.append(Integer.toHexString(strArr[i].toInt()))
                i++
            }
            return result.toString()
        }

        private fun hexDigitValue(p: Char): Int {
            return when (p) {
                in 'a'..'f' -> p - 'a' + 10
                in 'A'..'F' -> p - 'A' + 10
                in '0'..'9' -> p - '0'
                else -> throw IllegalArgumentException(p.toString())
            }
        }

        private fun buildReader(provider: NfcReaderProvider, subject: PublishSubject<Int>?, emitter: SingleEmitter<NfcSessionChannel>) {
            var exception: Exception? = null
            // Any exception here, including a second IOException from the retry, becomes the same
            // IllegalStateException without its cause.
            val reader = try {
                NfcReader.get(provider.tag)?.let {
                    try{
                        // A first IOException gets exactly one more connect attempt.
                        it.connect()
                    }catch (ioException: IOException) {
                        it.connect()
                    }
                    NfcSessionChannel(it, subject)
                }
            } catch (e: Exception) {
                exception = IllegalStateException("Nfc reader cannot be created.")
                null
            }

            if (exception != null) {
                emitter.onError(exception)
                return
            }

            // A null from NfcReader.get, meaning no reader for the tag, also ends as an error.
            reader?.let { emitter.onSuccess(it) } ?: emitter.onError(IllegalStateException("Nfc reader cannot be created."))
        }


    }

    /**
     * Each subscription builds and connects a new reader.
     */
    fun createReader(subject: PublishSubject<Int>?): Single<NfcSessionChannel> {
        return Single.create {
            buildReader(this, subject, it)
        }
    }
}
