package com.evraren.mobile.sdk.data.c.e.a

import android.nfc.Tag
import android.nfc.tech.NfcA

import java.io.IOException

/**
 * NTAG I2C pass-through reader over NfcA. The 64-byte SRAM (sector 1, pages F0h-FFh) is the
 * mailbox between the phone and the device behind the tag's I2C side; the session registers
 * (sector 3, page F8h) tell whose turn it is.
 */
class NfcReader(private val nfcA: NfcA) {

    private var sector = -1
    private var writeTimeout = 0

    companion object {
        private const val SECTOR_SELECT = 0xC2
        private const val READ = 0x30
        private const val FAST_READ = 0x3A
        private const val FAST_WRITE = 0xA6
        private const val ACK = 0x0A

        private const val SRAM_SECTOR = 1
        private const val SRAM_BEGIN = 0xF0
        private const val SRAM_END = 0xFF
        private const val SRAM_SIZE = 64
        private const val SESSION_SECTOR = 3
        private const val SESSION_PAGE = 0xF8
        private const val PASSIVE_ACK_TIMEOUT_MS = 10

        // Session register bytes in the 16 bytes read from page F8h, and their flags
        private const val NC_REG = 0
        private const val NS_REG = 6
        private const val PTHRU_ON_OFF = 0x40
        private const val PTHRU_DIR = 0x01
        private const val SRAM_I2C_READY = 0x10
        private const val SRAM_RF_READY = 0x08

        /**
         * Null when the tag is not NFC-A.
         */
        @JvmStatic
        fun get(tag: Tag?): NfcReader? = NfcA.get(tag)?.let { NfcReader(it) }
    }

    fun connect() {
        nfcA.connect()
        // A new connection may start in another sector, so the next access selects again.
        sector = -1
    }

    /**
     * True when pass-through is on and its direction is RF to I2C, so the phone may write.
     */
    fun checkPtWritePossible(): Boolean {
        val ncReg = readSessionRegisters()[NC_REG].toInt()
        return (ncReg and PTHRU_ON_OFF) != 0 && (ncReg and PTHRU_DIR) != 0
    }

    /**
     * How long the next writeBlock waits for the I2C side to take the block written before.
     */
    fun setTimeout(timeoutMs: Int) {
        writeTimeout = timeoutMs
    }

    /**
     * Writes one SRAM block (zero-padded or cut to 64 bytes) with FAST_WRITE.
     */
    fun writeBlock(data: ByteArray) {
        waitForSessionFlag(SRAM_I2C_READY, false, writeTimeout)
        selectSector(SRAM_SECTOR)
        val command = byteArrayOf(FAST_WRITE.toByte(), SRAM_BEGIN.toByte(), SRAM_END.toByte()) + data.copyOf(SRAM_SIZE)
        checkAck(nfcA.transceive(command))
    }

    /**
     * Waits until the I2C side has put a block into the SRAM for the phone.
     */
    fun waitForReadReady(timeoutMs: Int) {
        waitForSessionFlag(SRAM_RF_READY, true, timeoutMs)
    }

    /**
     * Reads the 64-byte SRAM with FAST_READ; reading its last page hands the SRAM back to the
     * I2C side.
     */
    fun readBlock(): ByteArray {
        selectSector(SRAM_SECTOR)
        val block = nfcA.transceive(byteArrayOf(FAST_READ.toByte(), SRAM_BEGIN.toByte(), SRAM_END.toByte()))
        if (block.size != SRAM_SIZE) {
            throw IOException("Invalid SRAM block received.")
        }
        return block
    }

    private fun readSessionRegisters(): ByteArray {
        selectSector(SESSION_SECTOR)
        return nfcA.transceive(byteArrayOf(READ.toByte(), SESSION_PAGE.toByte()))
    }

    private fun waitForSessionFlag(flag: Int, set: Boolean, timeoutMs: Int) {
        val end = System.currentTimeMillis() + timeoutMs
        while (((readSessionRegisters()[NS_REG].toInt() and flag) != 0) != set) {
            if (System.currentTimeMillis() > end) {
                throw IOException("Timeout waiting for the I2C side.")
            }
        }
    }

    /**
     * SECTOR_SELECT in two packets; the tag acknowledges the second one by staying silent.
     */
    private fun selectSector(newSector: Int) {
        if (newSector == sector) {
            return
        }
        checkAck(nfcA.transceive(byteArrayOf(SECTOR_SELECT.toByte(), 0xFF.toByte())))
        // The silence is a timeout, so it is waited for briefly.
        val timeout = nfcA.timeout
        nfcA.timeout = PASSIVE_ACK_TIMEOUT_MS
        val answered = try {
            nfcA.transceive(byteArrayOf(newSector.toByte(), 0, 0, 0))
            true
        } catch (e: IOException) {
            false
        } finally {
            nfcA.timeout = timeout
        }
        if (answered) {
            throw IOException("Sector $newSector not selected.")
        }
        sector = newSector
    }

    private fun checkAck(response: ByteArray) {
        if (response.size != 1 || (response[0].toInt() and 0x0F) != ACK) {
            throw IOException("NAK received.")
        }
    }
}
