/*
 * Holds the inputs of a mutual-data request and, in its companion, judges key-packet validity:
 * parseField reads a validity in seconds out of the hex packet data, and isExpired and
 * remainingTime compare it with the seconds elapsed since a stored timestamp, counted from
 * 2007-01-01 UTC. Equality and hashing compare array contents, but only of mutualData and
 * lockingSystemBytesList.
 */
package com.evraren.mobile.sdk.b

import com.evraren.mobile.sdk.data.database.entity.KeyPacket
import java.security.Key

data class MutualDataRequest(val mutualData: ByteArray,
                             val lockingSystemBytesList: List<ByteArray>,
                             val iLoqTimeHex: String,
                             val authIv: ByteArray,
                             val authKey: Key,
                             val authKeyBytes: ByteArray ) {

    companion object {

        /**
         * Walks records in the decoded bytes; the first record whose byte 2 is 0x03 gives the
         * 3-byte big-endian value at offsets 31-33, and "FFFFFF" or no such record gives 0.
         */
        private fun parseField(fields: String) : Long {
            val fieldArr=HexUtils.hexToBytes(fields)
            var i=0
            while (i < fieldArr.size) {
                // Big-endian 16-bit length from offsets 25-26, e.g. 0x01, 0x2C gives 300, so the
                // next record starts 36 + 300 = 336 bytes later.
                val dataLength = (0xFF and (fieldArr[i+25].toInt())) shl 8 or (0xFF and (fieldArr[i+26].toInt()))

                if(fieldArr[i+2]==0x03.toByte()) {
                    val indexDataT=HexUtils.bytesToHex(fieldArr.copyOfRange(i+31,i+31+3 ))
                    return if(indexDataT=="FFFFFF") {
                        0
                    } else {
                        // Hex digits read as base 16, e.g. "000E10" gives 3600 seconds.
                        indexDataT.toLong(16)
                    }
                }

                i += 34 + 2 + dataLength
            }

            return 0
        }

        @JvmStatic
        fun isExpired(packetData: String, timestamp: String) : Boolean {
            val validitySeconds: Long = parseField(packetData)
            var dayCountSince2007 : Double

            try {
                dayCountSince2007 = timestamp.toDouble()
            } catch (ex : NumberFormatException) {
                // Double.MIN_VALUE marks a timestamp that does not parse as a number.
                dayCountSince2007 = Double.MIN_VALUE
            }

            // Zero validity or an unparseable timestamp counts as not expired.
            if((validitySeconds==0L) || (dayCountSince2007==Double.MIN_VALUE)) {
                return false
            }

            //UTC, seconds since 2007-01-01
            val currentSecondsSince2007 = (System.currentTimeMillis() / 1000) - 1167609600L

            // Timestamp 1000, now 5000 seconds since 2007, validity 3600: 4000 > 3600, so expired.
            return ((currentSecondsSince2007 - dayCountSince2007) > (validitySeconds))
        }

        @JvmStatic
        fun remainingTime(keyPacket: KeyPacket?): Long {
            return if(keyPacket==null || keyPacket.timestamp==null)
                // Long.MIN_VALUE also comes back for zero validity or an unparseable timestamp, so
                // callers must test for it before using the result as seconds.
                Long.MIN_VALUE
            else
            {
                val validitySeconds: Long = parseField(keyPacket.packetData!!)
                val currentSecondsSince2007 = (System.currentTimeMillis() / 1000) - 1167609600L
                var dayCountSince2007 : Double

                try {
                    dayCountSince2007 = keyPacket.timestamp!!.toDouble()
                } catch (ex : NumberFormatException) {
                    dayCountSince2007 = Double.MIN_VALUE
                }

                val lapseDays : Double = currentSecondsSince2007 - dayCountSince2007

                if((validitySeconds==0L) || (dayCountSince2007==Double.MIN_VALUE))
                    Long.MIN_VALUE
                else {
                    // Negative once validity has passed: validity 3600, lapse 4000.7 truncates to
                    // 4000 and gives -400.
                    validitySeconds - lapseDays.toLong()
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MutualDataRequest

        if (!mutualData.contentEquals(other.mutualData)) return false
        // Arrays become lists so they compare by content, in order.
        if (lockingSystemBytesList.map { it.toList() } != other.lockingSystemBytesList.map { it.toList() }) return false

        return true
    }

    override fun hashCode(): Int {
        var result = mutualData.contentHashCode()
        result = 31 * result + lockingSystemBytesList.map { it.contentHashCode() }.hashCode()
        return result
    }
}
