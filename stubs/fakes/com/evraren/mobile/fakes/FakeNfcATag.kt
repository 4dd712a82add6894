// A stand-in for an NFC-A tag behind an android.nfc.Tag, not a real NFC service: the base of the
// device stand-ins, which answer transceive; every other INfcTag call gets a fixed, harmless answer.
package com.evraren.mobile.fakes

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.os.Bundle

abstract class FakeNfcATag(id: ByteArray) : INfcTag.Stub() {

    val tag: Tag = Tag(id, intArrayOf(1),
        arrayOf(Bundle().apply { putShort("sak", 0); putByteArray("atqa", byteArrayOf(0x44, 0)) }), 1, 1L, this)
        .also { it.setConnectedTechnology(1) }

    override fun connect(nativeHandle: Int, technology: Int) = 0
    override fun reconnect(nativeHandle: Int) = 0
    override fun getTechList(nativeHandle: Int) = intArrayOf(1)
    override fun isNdef(nativeHandle: Int) = false
    override fun isPresent(nativeHandle: Int) = true
    override fun ndefRead(nativeHandle: Int): NdefMessage? = null
    override fun ndefWrite(nativeHandle: Int, msg: NdefMessage?) = -1
    override fun ndefMakeReadOnly(nativeHandle: Int) = -1
    override fun ndefIsWritable(nativeHandle: Int) = false
    override fun formatNdef(nativeHandle: Int, key: ByteArray?) = -1
    override fun rediscover(nativeHandle: Int): Tag? = null
    override fun setTimeout(technology: Int, timeout: Int) = 0
    override fun getTimeout(technology: Int) = 0
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int) = false
    override fun getMaxTransceiveLength(technology: Int) = 253
    override fun getExtendedLengthApdusSupported() = false
    override fun isTagUpToDate(cookie: Long) = true
}
