/*
 * Builds device check request frames and parses fixed-layout replies with the same layout as
 * DownloadResponse, but takes its identity values from a VersionCheckTaskHandle. Each build method
 * assembles text from the handle's fields, literal fields and device details, then copies it into
 * the caller's buffer. It appends two checksum bytes and returns the byte count.
 * buildFileSerialCheck reads auFileType, so parseCertificationResponse must run before it.
 * parseVersionCheckSpec logs through both Logger2 and AppLog; the other parse methods log nothing.
 */
package app.devicecheck;

import android.os.Build;

import java.util.Locale;

import app.packet.ByteReader;
import app.util.AppLog;
import logging.Logger2;

public class VersionCheckResponse {

    /**
     * Read by every build method for clientId, serialNumber and, in buildVersionCheckSpec,
     * checkVersion and productId; resetFields never clears it.
     */
    private final VersionCheckTaskHandle task;

    // version check spec
    public String packetType;
    public String packetId;
    public String fileType;
    public String fileIndex;
    public String resultCode;
    public String essentialFlag; //essential update flag
    public String fileVersion;
    public String fileHash;
    public String fileDate;
    public String fileTime;
    public String updateMessage1;
    public String updateMessage2;
    public String updateMessage3;
    public String updateMessage4;
    public String updateMessage5;
    public String reserved;

    // auth check spec
    public String auPacketType;
    public String auPacketId;
    public String auFileType;
    public String auFileSerial;
    public String auResCode;
    public String auFileDate;
    public String auFiller;

    // file block spec
    public String filePacketType;
    public String filePacketId;
    public String fileKind;
    public String fileSizeText;
    public String fileHeader;
    public int fileLength;
    public int blockCount;
    public byte[] fileData;
    public String fileTrailer;

    /**
     * Only resetFields sets this in this class, so every file serial request sends the same value
     * unless a caller changes it.
     */
    public int sequenceNumber;

    public int retryCount;

    /**
     * Calling resetFields before task is assigned is harmless, because resetFields touches only
     * the reply and counter fields.
     */
    public VersionCheckResponse(VersionCheckTaskHandle task) {
        resetFields();
        this.task = task;
    }

    /**
     * Clears every parsed field, sets the two counters back to 1 and drops fileData to null. After
     * this, buildFileSerialCheck sends an empty auFileType until a new certification reply is
     * parsed.
     */
    public void resetFields() {
        sequenceNumber = 1;

        retryCount = 1;

        packetType = "";
        packetId = "";
        fileType = "";
        fileIndex = "";
        resultCode = "";
        essentialFlag = ""; //essential check flag
        fileVersion = "";
        fileHash = "";
        fileDate = "";
        fileTime = "";
        updateMessage1 = "";
        updateMessage2 = "";
        updateMessage3 = "";
        updateMessage4 = "";
        updateMessage5 = "";
        reserved = "";

        auPacketType = "";
        auPacketId = "";
        auFileType = "";
        auFileSerial = "";
        auResCode = "";
        auFileDate = "";
        auFiller = "";

        filePacketType = "";
        filePacketId = "";
        fileKind = "";
        fileSizeText = "";
        fileHeader = "";
        fileLength = 0;
        blockCount = 0;
        fileData = null;
        fileTrailer = "";



    }

    /**
     * The caller's buffer must hold the text plus two checksum bytes, or the copy and the checksum
     * writes throw IndexOutOfBoundsException.
     */
    public int buildCertificationCheck(byte[] writeBuffer) {

        String randomNumber = ByteReader.padRight("", " ", 16);
        // Throws StringIndexOutOfBoundsException if getDateTime yields fewer than twelve
        // characters.
        String currentDateTime = ByteReader.getDateTime().substring(0, 12);

        String randomAndDt = ByteReader.encode("", 10, randomNumber + currentDateTime, randomNumber.length() + currentDateTime.length());
        String filler = "";

        String dataPart = "";
        dataPart += "0000";
        dataPart += task.clientId;
        dataPart += "999999";
        dataPart += ByteReader.padRight(task.serialNumber, " ", 10);
        dataPart += randomNumber;
        dataPart += currentDateTime;
        dataPart += ByteReader.padRight(randomAndDt, " ", 32);
        dataPart += "0001";
        dataPart += Build.MODEL;
        dataPart += Build.VERSION.RELEASE;
        dataPart += ByteReader.padLeft("", " ", 76);
        dataPart += filler;

        // Measured after the unpadded model and release strings are added, because their lengths
        // differ between devices.
        int dataLen = dataPart.length();
        String lengthField = ByteReader.substringRange(dataPart, 0, 3);

        dataPart = String.format(Locale.KOREA, "", lengthField, dataLen, ByteReader.substringFrom(dataPart, 7));
        AppLog.d("MakeCertificationCheck", "tmpSpec = " + dataPart);

        byte[] tmpSpec_b = dataPart.getBytes();
        System.arraycopy(tmpSpec_b, 0,
                writeBuffer,
                0,
                tmpSpec_b.length);

        // two checksum bytes follow the spec
        byte[] tmp = new byte[3];
        // Must follow the arraycopy, since the checksum is computed over the bytes already placed
        // in writeBuffer; only two of the three result bytes are kept.
        ByteReader.computeChecksum(writeBuffer, dataPart.length(), tmp);
        writeBuffer[dataPart.length() + 0] = tmp[0];
        writeBuffer[dataPart.length() + 1] = tmp[1];

        // For example, 140 characters of text put the checksum at indexes 140 and 141 and give a
        // return value of 142.
        return dataPart.length() + 2;
    }

    /**
     * Assembles the version request from the handle's client, version and product fields, the
     * fixed-width serial and the device strings, followed by the same copy and checksum steps.
     */
    public int buildVersionCheckSpec(byte[] writeBuffer) {
        String dataPart = "";
        dataPart += "0000";
        dataPart += task.clientId;
        dataPart += task.checkVersion;
        dataPart += task.productId;
        dataPart += "0001";
        dataPart += ByteReader.padRight(task.serialNumber, " ", 10);
        dataPart += Build.MODEL;
        dataPart += Build.VERSION.RELEASE;
        dataPart += ByteReader.padLeft("", " ", 66);
        String filler = "";
        dataPart += filler;

        String dataPart2 = String.format(Locale.KOREA, "",
                ByteReader.substringRange(dataPart, 0, 3),
                dataPart.length(),
                ByteReader.substringFrom(dataPart, 7));

        AppLog.d("MakeVersionCheckSpec", "tmpSpec = " + dataPart2);

        byte[] tmpSpec_b = dataPart2.getBytes();

        System.arraycopy(tmpSpec_b, 0,
                writeBuffer,
                0,
                tmpSpec_b.length);

        byte[] tmp = new byte[3];
        ByteReader.computeChecksum(writeBuffer, dataPart2.length(), tmp);
        writeBuffer[dataPart2.length() + 0] = tmp[0];
        writeBuffer[dataPart2.length() + 1] = tmp[1];

        return dataPart2.length() + 2;
    }

    /**
     * Combines reply data (auFileType) with local state (sequenceNumber) and the handle's
     * identity, so it depends on a prior parseCertificationResponse.
     */
    public int buildFileSerialCheck(byte[] writeBuffer) {

        String dataPart = "";
        dataPart += "0000";
        dataPart += auFileType;
        dataPart += ByteReader.padLeft(Integer.toString(sequenceNumber), "0", 6);
        dataPart += "0001";
        dataPart += task.clientId;
        dataPart += ByteReader.padRight(task.serialNumber, " ", 10);
        dataPart += Build.MODEL;
        dataPart += Build.VERSION.RELEASE;
        dataPart += ByteReader.padLeft("", " ", 62);
        String filler = "";
        dataPart += filler;

        String dataPart2 = String.format(Locale.KOREA, "",
                ByteReader.substringRange(dataPart, 0, 3),
                dataPart.length(),
                ByteReader.substringFrom(dataPart, 7));

        byte[] tmpSpec_b = dataPart2.getBytes();
        System.arraycopy(tmpSpec_b, 0,
                writeBuffer,
                0,
                tmpSpec_b.length);

        byte[] tmp = new byte[3];
        ByteReader.computeChecksum(writeBuffer, dataPart2.length(), tmp);
        writeBuffer[dataPart2.length() + 0] = tmp[0];
        writeBuffer[dataPart2.length() + 1] = tmp[1];

        return dataPart2.length() + 2;
    }

    /**
     * The fields are contiguous: each offset is the previous offset plus its length, for example
     * 15 + 4 = 19 for essentialFlag. The last field, reserved, ends at offset 432.
     */
    public void parseVersionCheckSpec(byte[] readBuffer) {
        packetType = ByteReader.readString(readBuffer, 1, 2);
        packetId = ByteReader.readString(readBuffer, 3, 4);
        fileType = ByteReader.readString(readBuffer, 7, 2);
        fileIndex = ByteReader.readString(readBuffer, 9, 6);
        resultCode = ByteReader.readString(readBuffer, 15, 4);
        essentialFlag = ByteReader.readString(readBuffer, 19, 1);
        fileVersion = ByteReader.readString(readBuffer, 20, 4);
        fileHash = ByteReader.readString(readBuffer, 24, 16);
        fileDate = ByteReader.readString(readBuffer, 40, 6);
        fileTime = ByteReader.readString(readBuffer, 46, 6);
        updateMessage1 = ByteReader.readString(readBuffer, 52, 60);
        updateMessage2 = ByteReader.readString(readBuffer, 112, 60);
        updateMessage3 = ByteReader.readString(readBuffer, 172, 60);
        updateMessage4 = ByteReader.readString(readBuffer, 232, 60);
        updateMessage5 = ByteReader.readString(readBuffer, 292, 60);
        reserved = ByteReader.readString(readBuffer, 352, 80);


        // The same summary is written through Logger2 here and through AppLog below.
        Logger2.tag("")
                .log("VC_FILE_VERSION = " + fileVersion +
                        ", VC_PACKET_TYPE = " + packetType +
                        ", VC_FILE_TYPE = " + fileType +
                        ", VC_FILE_VERSION = " + fileVersion +
                        ", VC_RESCODE = " + resultCode +
                        ", VC_FILE_ESSENTIAL = " + essentialFlag +
                        ", VC_UPDATE_MESSAGE1 = " + updateMessage1);

        AppLog.d("MakeCertificationCheck",
                "VC_FILE_VERSION = " + fileVersion +
                        ", VC_PACKET_TYPE = " + packetType +
                        ", VC_FILE_TYPE = " + fileType +
                        ", VC_FILE_VERSION = " + fileVersion +
                        ", VC_RESCODE = " + resultCode +
                        ", VC_FILE_ESSENTIAL = " + essentialFlag +
                        ", VC_UPDATE_MESSAGE1 = " + updateMessage1);

    }

    /**
     * Unlike parseVersionCheckSpec, this stores the values without logging; auFileType feeds the
     * next buildFileSerialCheck.
     */
    public void parseCertificationResponse(byte[] readBuffer) {
        auPacketType = ByteReader.readString(readBuffer, 1, 2);
        auPacketId = ByteReader.readString(readBuffer, 3, 4);
        auFileType = ByteReader.readString(readBuffer, 7, 2);
        auFileSerial = ByteReader.readString(readBuffer, 9, 6);
        auResCode = ByteReader.readString(readBuffer, 15, 4);
        auFileDate = ByteReader.readString(readBuffer, 19, 6);
        auFiller = ByteReader.readString(readBuffer, 25, 80);
    }

    /**
     * Reads one block reply: header fields up to offset 55, an 8192-byte data region, and an
     * 80-byte trailer from 8247 to 8327.
     */
    public void parseFileBlock(byte[] readBuffer) {
        filePacketType = ByteReader.readString(readBuffer, 1, 2);
        filePacketId = ByteReader.readString(readBuffer, 3, 4);
        fileKind = ByteReader.readString(readBuffer, 7, 2);
        fileSizeText = ByteReader.readString(readBuffer, 9, 4);
        fileHeader = ByteReader.readString(readBuffer, 13, 32);
        fileLength = ByteReader.readInt(readBuffer, 45, 6);
        blockCount = ByteReader.readInt(readBuffer, 51, 4);
        // A fixed 8192 bytes are requested whatever fileLength says.
        fileData = ByteReader.readBytes(readBuffer, 55, 8192);
        fileTrailer = ByteReader.readString(readBuffer, 8247, 80);
    }

}
