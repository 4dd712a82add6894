/*
 * Decrypts a reader key package and verifies it: parseEncrypted wraps decryptAndCheck, which
 * splits off a 32-char hex IV, decodes the Base64 body, decrypts it with AES/CBC without padding,
 * splits the text on commas and compares a CRC32 of the first two fields with the third. Cipher
 * setup, block-size or padding failures and a checksum mismatch give "None", while any other
 * exception reaching parseEncrypted gives "". The data class holds group id, addresses, key and
 * IV, and compares its arrays by content.
 */
package com.evraren.mobile.sdk.b

import android.util.Base64

import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.zip.CRC32
import java.util.zip.Checksum

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

data class ReaderRequestPackageResponse(
    val lockGroupId: String,
    val senderAddress: Byte,
    val receiverAddress: Byte,
    val aes256Key: ByteArray,
    val keyPacketIv: ByteArray
) {
    companion object {

        @JvmStatic
        fun parseEncrypted(encrypted : String) : String {
            var result: String
            try {
                // Exceptions such as input shorter than 32 chars, bad Base64 or fewer than three
                // comma fields end here, so callers see "" rather than "None".
                result =  decryptAndCheck(encrypted)
            }
            catch (ex: Exception) {
                ex.message
                result = ""
            }

            return result
        }


        /*
            The package is a 32 hex char iv followed by the Base64 encrypted body.
            The body is decrypted and its CRC32 checksum is verified.
        */
        private fun decryptAndCheck(encrypted_key_package : String) : String {
            // 32 hex chars give the 16-byte IV that CBC needs.
            val iv_str = encrypted_key_package.substring(0, 32)
            val key_body = encrypted_key_package.substring(32)
            val crypted = Base64.decode(key_body, Base64.DEFAULT)
            var cipher: Cipher? = null

            // AES/CBC decryption, 16 byte iv
            try {
                // With NoPadding the body must be a multiple of 16 bytes or doFinal throws
                // IllegalBlockSizeException; if getInstance fails, cipher stays null and cipher!!
                // below throws, giving "".
                cipher = Cipher.getInstance("AES/CBC/NoPadding")
            } catch (e: NoSuchAlgorithmException) {
                e.message
            } catch (e: NoSuchPaddingException) {
                e.message
            }

            // Key bytes come from this hex constant; a length AES does not take makes init throw
            // InvalidKeyException, which returns "None".
            val aes_key_str = "YOUR_AES_KEY_HEX"
            val aes_key = HexUtils.hexToBytes(aes_key_str)
            val secretKey = SecretKeySpec(aes_key, "AES")
            val iv = HexUtils.hexToBytes(iv_str)
            val ivParams = IvParameterSpec(iv)
            try {
                cipher?.init(Cipher.DECRYPT_MODE, secretKey, ivParams)
            } catch (e: InvalidKeyException) {
                e.message
                return "None"
            } catch (e: InvalidAlgorithmParameterException) {
                e.message
                return "None"
            }

            val decrypted: ByteArray
            try {
                decrypted = cipher!!.doFinal(crypted)
            } catch (e: IllegalBlockSizeException) {
                e.message
                return "None"
            } catch (e: BadPaddingException) {
                e.message
                return "None"
            }

            // decrypted str
            val decrypted_str: String

            // decrypted data 유효성 검사 로직
            val decryptedTemp = HexUtils.bytesToHex(decrypted)
            // Bytes go to hex and back to text; fields 0 and 1 form the payload and field 2 holds
            // the checksum as hex.
            val decryptedList = HexUtils.hexToString(decryptedTemp).split(",")

            decrypted_str = decryptedList[0] + "," + decryptedList[1]

            val verifyCheckSum = decryptedList[2]
            //체크섬 계산
            var checksum: Checksum = CRC32()

            // update the current checksum with the specified array of bytes
            val bytes = HexUtils.hexToBytes(HexUtils.stringToHexCodes(decrypted_str))
            // CRC32 runs over the bytes of the rejoined "field0,field1" text, comma included.
            checksum.update(bytes, 0, bytes.size)

            // get the current checksum value
            val checksumValue = checksum.value
            // A CRC32 value fits in 32 bits, so putLong writes it big-endian with four zero bytes
            // first, and bytes 4-7 are the checksum, e.g. 0x1A2B3C4D gives 1A 2B 3C 4D.
            val byteBuffer = ByteBuffer.allocate(8)
            val revertedChecksumarr = byteBuffer.putLong(checksumValue).array().contentToString()
            val revertedChecksum = byteArrayOf(byteBuffer.array()[4], byteBuffer.array()[5], byteBuffer.array()[6], byteBuffer.array()[7])

            // Only the first 8 hex chars of field 2 are compared; a shorter field makes substring
            // throw.
            val checksumArr: ByteArray = HexUtils.hexToBytes(verifyCheckSum.substring(0, 8))

            for (i in 0..3) {
                if (checksumArr[i] != revertedChecksum[i]) {
                    return "None"
                }
            }

            // The checksum field is not part of the returned text.
            return decrypted_str
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ReaderRequestPackageResponse

        if (lockGroupId != other.lockGroupId) return false
        if (senderAddress != other.senderAddress) return false
        if (receiverAddress != other.receiverAddress) return false
        if (!aes256Key.contentEquals(other.aes256Key)) return false
        if (!keyPacketIv.contentEquals(other.keyPacketIv)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = lockGroupId.hashCode()
        // Bytes widen with their sign, so 0xFF adds -1.
        result = 31 * result + senderAddress.toInt()
        result = 31 * result + receiverAddress.toInt()
        result = 31 * result + aes256Key.contentHashCode()
        result = 31 * result + keyPacketIv.contentHashCode()
        return result
    }
}
