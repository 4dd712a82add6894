/*
 * Static helpers that frame and unframe messages passed between an NFC key and a server. Requests
 * to the key are built as hex text (a length prefix, the payload and a CRC), then decoded and
 * zero-padded into a 64-byte buffer. Server replies arrive as hex and are split into 64-byte
 * pieces for the key. Key replies are cut to their declared length, CRC-checked and wrapped
 * between 02 and 03 for the server. Other helpers read fixed fields from two downloaded blocks and
 * a device type from an NFC intent.
 */
package com.evraren.mobile.keyupdater;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Log;

import com.evraren.mobile.sdk.b.NfcReaderProvider;
import com.evraren.mobile.sdk.data.c.CrcCalculator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class KeyUpdaterUtils {

    private static final String TAG = "KeyUpdaterUtils";


    /**
     * Builds the text length + fos + time + counter, where the counter is zero-padded to 8 digits
     * (42 becomes "00000042"). It appends the 2-byte CRC as hex, decodes the whole string and
     * copies it into a 64-byte frame whose unused tail stays zero. A decoded frame longer than 64
     * bytes makes arraycopy throw.
     */
    public static byte[] createGetCommandMessage(String fos, int counter) {

        String msg = fos + iLoqTime() + String.format(Locale.US, "%08d", counter);

        // The CRC covers the length prefix and the message as UTF-8 text characters, not as
        // decoded bytes.
        int crcValue = calculateCRC(getMsgLength(msg) + msg);

        //Build the string
        String crc = getMsgLength(msg) + msg + NfcReaderProvider.bytesToHex(new byte[]{
                (byte) (crcValue >> 8), (byte) crcValue
        });
        byte[] full = NfcReaderProvider.hexToBytes(crc);
        byte[] buff = new byte[64];
        System.arraycopy(full, 0, buff, 0, full.length);
        return buff;
    }

    /**
     * Returns a mutable list; for example, 150 decoded bytes give chunks of 64, 64 and 22 bytes.
     */
    public static List<byte[]> getDataFromServer(String msgFromServer) {

        // convert msg from server 'msgFromServer' from Hex to byte array:
        byte[] data = NfcReaderProvider.hexToBytes(msgFromServer.trim());

        List<byte[]> itemsList = new ArrayList<>();
        itemsList.addAll(Arrays.asList(chunkByteArray(data, 64)));
        return itemsList;
    }

    public static String getDataToServer(byte[] msgFromKey) {
        // find number of bytes to be sent to server:
        int sz = getMessageLength(msgFromKey[0], msgFromKey[1]) / 2;

        byte[] data = new byte[sz];
        System.arraycopy(msgFromKey, 0, data, 0, sz);

        // convert from byte[] array to Hex:
        String input = NfcReaderProvider.bytesToHex(data).toLowerCase();

        // A mismatch is only logged; the frame is still sent on.
        if(!checkCrc(input))
            Log.e(TAG, "getDataToServer(): CRC check FAILED: " + input);
        else
            Log.d(TAG, "getDataToServer(): CRC check OK");

        String command = "02" + NfcReaderProvider.stringToHexCodes(input) + "03";

        // convert from Hex to ASCII
        String commandASCII = NfcReaderProvider.hexToString(command);

        return commandASCII;  // Return resulting ASCII string
    }


    public static K5KeyUpdater.UpdateData parseUpdateData(byte[] firstDownload, byte[] secondDownload) {
        int serverUrlBytes = 130;
        int startPos = 12;
        byte[] serverUrlRaw = Arrays.copyOfRange(firstDownload, startPos, startPos + serverUrlBytes);
        String serverUrl = new String(serverUrlRaw, StandardCharsets.UTF_8).trim(); // ASCII

        int companyCodeBytes = 17 * 2;
        startPos = 12;
        byte[] company = Arrays.copyOfRange(secondDownload, startPos, startPos + companyCodeBytes);
        String companyCode = new String(company, StandardCharsets.UTF_8).trim(); // ASCII

        return new K5KeyUpdater.UpdateData(serverUrl, companyCode);
    }


    private static Integer calculateCRC(String data) {
        return CrcCalculator.calculate(data.getBytes(StandardCharsets.UTF_8));
    }

    private static Boolean checkCrc(String message) {
        try {
            // The last four hex characters hold the CRC. A message shorter than that throws, and
            // the catch reports it as a failed check.
            String crc = message.substring(message.length() - 4);
            boolean result = false;

            String data = message.substring(0, message.length() - 4);
            // Formats as four upper-case hex digits and then lowercases them to match the
            // lowercased input; 0xAB3 becomes "0ab3".
            String calc = String.format("%04X", calculateCRC(data)).toLowerCase();
            if (crc.equals(calc))
                result = true;
            return result;
        }
        catch(Exception ex) {
            Log.e(TAG, "checkCrc()", ex);
            return false;
        }
    }

    private static String getMsgLength(String message) {
        // Adds 8 to the message length and writes it as four hex digits: a 40-character message
        // gives 48, written "0030". Values above 0xffff produce more digits.
        int length = message.length() + 8;
        return String.format("%04x", length).toLowerCase();
    }

    private static String iLoqTime() {
        // Seconds since an offset of 1167609600 Unix seconds, as unpadded lowercase hex, so the
        // width of this field can vary.
        final double cur = System.currentTimeMillis()/1000.0;
        final double start = 1167609600;
        final int val = (int) (cur - start);
        return Integer.toHexString(val);
    }


    public static byte[][] chunkByteArray(byte[] inputArray, int chunkSize) {
        // Ceiling division gives a partial tail its own chunk, and empty input gives no chunks.
        // chunkSize must be positive.
        int numberOfChunks = (int) Math.ceil((double) inputArray.length / chunkSize);
        byte[][] chunks = new byte[numberOfChunks][];

        for (int i = 0; i < numberOfChunks; i++) {
            int start = i * chunkSize;
            int length = Math.min(inputArray.length - start, chunkSize);
            byte[] chunk = new byte[length];
            System.arraycopy(inputArray, start, chunk, 0, length);
            chunks[i] = chunk;
        }

        return chunks;
    }

    /**
     * Returns null when the action is not one of the three NFC discovery actions, when there are
     * no NDEF messages, or when the first message is shorter than 4 bytes. Only the first message
     * is read, and the text between its first 3 bytes and its last byte is trimmed.
     */
    public static String readDeviceTypeFromNdefMessage(Intent nfcIntent) {
        String deviceType = null;

        String action = nfcIntent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = nfcIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs == null) {
                return null;
            }
            NdefMessage ndefMessage = (NdefMessage) rawMsgs[0];
            byte[] nDefMessageBytes = ndefMessage.toByteArray();
            if (nDefMessageBytes.length < 4) {
                Log.d(TAG, "handleNdefMessage: nDefMessageBytes lenght < 4: " + nDefMessageBytes.length);
                return null;
            }

            // Remove the first 3 and the last byte
            byte[] typeBytes = Arrays.copyOfRange(nDefMessageBytes, 3, nDefMessageBytes.length - 1);
            deviceType = new String(typeBytes, StandardCharsets.UTF_8).trim();
        }
        return deviceType;
    }

    /**
     * Joins the two bytes big-endian: 0x01, 0xF4 gives 500. b1 is not masked, so a b1 of 0x80 or
     * more sign-extends to a negative result.
     */
    public static int getMessageLength(byte b1, byte b2) {
        return b1 << 8 | (b2 & 0xFF);
    }
}
