/*
 * Checks the framing KeyUpdaterUtils puts on hub messages against a CRC-16 computed here. A get
 * command is packed into a 64-byte block whose length field counts hex characters and whose text
 * ends in the CRC of the lowercase hex before it. An answer block is cut at its own length and
 * wrapped in STX and ETX.
 */
package com.evraren.mobile.keyupdater

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyUpdaterUtilsTest {

    /** CRC-16/ARC (poly 0xA001 reflected, init 0), bit by bit. */
    private fun crc16(text: String) = text.toByteArray().fold(0) { crc, b ->
        (0 until 8).fold(crc xor (b.toInt() and 0xFF)) { c, _ -> if (c and 1 != 0) (c ushr 1) xor 0xA001 else c ushr 1 }
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    @Test
    fun getCommandCountsHexCharactersAndEndsInCrcOfTheLowerCaseText() {
        val block = KeyUpdaterUtils.createGetCommandMessage("8a002015", 7)
        val length = KeyUpdaterUtils.getMessageLength(block[0], block[1])
        // The length counts hex characters, two per byte, so length / 2 bytes hold the message and
        // the rest of the 64 must be zeros.
        val text = hex(block.copyOf(length / 2))

        assertEquals(64, block.size)
        assertEquals(length, text.length)
        assertEquals("8a002015", text.substring(4, 12))
        assertEquals("00000007", text.substring(text.length - 12, text.length - 4))
        assertEquals("%04x".format(crc16(text.dropLast(4))), text.takeLast(4))
        assertArrayEquals(ByteArray(64 - length / 2), block.copyOfRange(length / 2, 64))
    }

    @Test
    fun answerToServerIsCutAtItsLengthAndWrappedInStxEtx() {
        val text = "00148b0020150000"
        val frame = text + "%04x".format(crc16(text))
        // The leading 0014 gives 20 hex characters: the 16 of the text plus the 4 of the CRC. The
        // four bytes appended after the frame therefore fall outside it and must be dropped.
        val block = hexToBytes(frame + "0a0b0c0d")

        assertEquals("\u0002$frame\u0003", KeyUpdaterUtils.getDataToServer(block))
    }

    private fun hexToBytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
