// A stand-in for an NTAG I2C tag in pass-through mode behind an android.nfc.Tag, not the real chip:
// it answers the commands the SDK's NTAG I2C reader sends (SECTOR_SELECT, READ, FAST_READ and
// FAST_WRITE of the SRAM) and hands what the phone writes to the device standing behind it.
package com.evraren.mobile.fakes

import android.nfc.TransceiveResult

abstract class FakeNtagI2cTag : FakeNfcATag(byteArrayOf(4, 0x12, 0x34, 0x56, 0x78, 0x9A.toByte(), 0xBC.toByte())) {

    /** Sector 0 user memory (256 pages of 4 bytes), answered by READ (0x30). */
    protected val memory = ByteArray(1024)

    private val toPhone = ArrayDeque<ByteArray>()
    private var sector = 0
    private var sectorSelectPending = false

    /**
     * Gets each 64-byte block the phone writes into the SRAM, as the device's I2C host reads it;
     * returns the bytes the device writes back (sent as 64-byte SRAM blocks, zero-padded), or null.
     */
    protected abstract fun onMessage(bytes: ByteArray): ByteArray?

    @Synchronized
    override fun transceive(nativeHandle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        if (sectorSelectPending) {
            // Second SECTOR_SELECT packet: the chip acknowledges passively, by not answering.
            sectorSelectPending = false
            sector = data[0].toInt()
            return TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
        }
        val page = if (data.size > 1) data[1].toInt() and 0xFF else 0
        val reply = when (data[0].toInt() and 0xFF) {
            0xC2 -> ACK.also { sectorSelectPending = true }
            0x30 -> if (sector == 3 && page == 0xF8) sessionRegisters() else read(page)
            0x3A -> if (sector == 1 && page == 0xF0) toPhone.removeFirstOrNull() ?: ByteArray(64) else NAK
            0xA6 -> if (sector == 1 && page == 0xF0 && data.size == 67 && toPhone.isEmpty()) {
                onMessage(data.copyOfRange(3, 67))?.let { answer ->
                    for (i in answer.indices step 64) toPhone.addLast(answer.copyOfRange(i, minOf(i + 64, answer.size)).copyOf(64))
                }
                ACK
            } else NAK
            else -> NAK
        }
        return TransceiveResult(TransceiveResult.RESULT_SUCCESS, reply)
    }

    private fun read(page: Int) = ByteArray(16) { memory[(page * 4 + it) % memory.size] }

    /** NC_REG at byte 0, NS_REG at byte 6; the I2C host takes each block at once. */
    private fun sessionRegisters() = ByteArray(16).also {
        it[0] = (PTHRU_ON_OFF or if (toPhone.isEmpty()) PTHRU_DIR_RF_TO_I2C else 0).toByte()
        it[6] = (RF_FIELD_PRESENT or if (toPhone.isEmpty()) 0 else SRAM_RF_READY).toByte()
    }

    override fun connect(nativeHandle: Int, technology: Int) = 0.also { sector = 0 }
    override fun reconnect(nativeHandle: Int) = 0.also { sector = 0 }

    private companion object {
        val ACK = byteArrayOf(0x0A)
        val NAK = byteArrayOf(0x00)
        const val PTHRU_ON_OFF = 0x40
        const val PTHRU_DIR_RF_TO_I2C = 0x01
        const val RF_FIELD_PRESENT = 0x01
        const val SRAM_RF_READY = 0x08
    }
}
