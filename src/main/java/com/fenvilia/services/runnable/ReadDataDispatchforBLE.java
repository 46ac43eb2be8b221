/*
 * Reads the bytes a printer sends back and turns them into JavaPOS events on a shared event queue.
 * dispatch routes a received buffer in a fixed order: a pending direct-IO command claims it first,
 * then a completion marker yields an OutputCompleteEvent, and anything else goes to
 * dispatchForMSR. dispatchForMSR parses card track data with getTrackData or getEncryptedTrackData
 * and stores it in the MSR properties. isAutomaticStatusBack separately validates a 4-byte status
 * report and updates printer and cash drawer properties, queuing status and error events when a
 * condition changes. Two flags tie these paths together: a status fault seen while jobs are queued
 * suppresses the next output-complete event, and an error latch keeps repeated faults from raising
 * more than one ErrorEvent.
 */
package com.fenvilia.services.runnable;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.printer.builder.TripleDes;
import com.fenvilia.services.PrintJob;
import com.fenvilia.services.cashdrawer.CashDrawerBaseService;
import com.fenvilia.services.cashdrawer.CashDrawerProperties;
import com.fenvilia.services.msr.MSRBaseService;
import com.fenvilia.services.msr.MSRProperties;
import com.fenvilia.services.posprinter.POSPrinterBaseService;
import com.fenvilia.services.posprinter.POSPrinterProperties;
import com.fenvilia.util.BXLUtility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

public class ReadDataDispatchforBLE {
    /**
     * Sequence number for DirectIOEvents; it starts at 0 and is incremented after each event is
     * built, so the first event carries 0.
     */
    private int directIOEventNumber;

    /**
     * Latch that lets status reports raise only one ErrorEvent; it is set when one is queued and
     * cleared only by a report equal to the initial automatic-status value.
     */
    private boolean occuredErrorEvent = false;
    /**
     * Set when a status report shows a fault while print jobs are queued; the next completion
     * marker then skips its OutputCompleteEvent and clears this flag.
     */
    private boolean occuredErrorPrinting = false;

    /**
     * Destination of every event this class produces; put blocks if the queue is bounded and full.
     */
    private final BlockingQueue<JposEvent> eventQueue;
    /**
     * Output IDs awaiting completion, consumed one per completion marker in dispatch.
     */
    private final BlockingQueue<Integer> outputIDQueue;
    /**
     * Only checked for emptiness here, to decide whether a status fault also counts as a printing
     * error.
     */
    private final BlockingQueue<PrintJob> printQueue;
    private final POSPrinterBaseService posPrinterService;
    /**
     * Receives raw 4-byte MSR command responses; it is assigned together with msrService in
     * setMSRService and is null until that call.
     */
    private BlockingQueue<byte[]> responseQueue;

    private MSRBaseService msrService;
    private CashDrawerBaseService cashDrawerService;

    private static final String TAG = ReadDataDispatchforBLE.class.getSimpleName();
    private static final int BUFFER_CAPACITY = 1024;

    /**
     * Stores the queues shared with the rest of the service; the MSR and cash drawer services are
     * attached later through the setters, and until then MSR parsing and drawer tracking are
     * skipped.
     */
    public ReadDataDispatchforBLE(POSPrinterBaseService posPrinterService,
                                  BlockingQueue<JposEvent> eventQueue,
                                  BlockingQueue<Integer> outputIDQueue,
                                  BlockingQueue<PrintJob> printQueue) {
        this.posPrinterService = posPrinterService;
        this.eventQueue = eventQueue;
        this.outputIDQueue = outputIDQueue;
        this.printQueue = printQueue;
    }

    /**
     * Finds each requested track between its multi-byte header and footer sentinels and returns
     * three arrays indexed by track (0, 1, 2), with empty arrays for tracks not found. Returns
     * null when the mask is not one of the listed values or when no track was extracted, and the
     * caller treats null as nothing parsed.
     */
    private byte[][] getEncryptedTrackData(int tracks, byte[] receivedDataByte)
    {
        // Becomes true once any track is extracted, so a single found track is enough for a
        // non-null result.
        boolean result = false;
        // Pre-filled with empty arrays so callers can read the lengths of tracks that were not
        // requested or not found without null checks.
        byte[][] trackDataTemp = new byte[3][];
        for (int i=0;i<3;i++) {
            trackDataTemp[i] = new byte[0];
        }

        int startTrack;
        int trackNumber;

        // tracks: 1 = track 1, 2 = track 2, 3 = tracks 1+2, 4 = track 3, 6 = tracks 2+3, 7 = tracks 1+2+3
        switch(tracks){
            case 1:
                startTrack = 0;
                trackNumber = 1;
                break;
            case 2:
                startTrack = 1;
                trackNumber = 1;
                break;
            case 4:
                startTrack = 2;
                trackNumber = 1;
                break;
            case 3:
                startTrack = 0;
                trackNumber = 2;
                break;
            case 6:
                startTrack = 1;
                trackNumber = 2;
                break;
            case 7:
                startTrack = 0;
                trackNumber = 3;
                break;
            default:
                return null;
        }

        // The mask becomes a first track index and a count of consecutive tracks; for example,
        // mask 6 gives startTrack 1 and trackNumber 2, so the loop visits indices 1 and 2. Each
        // search starts after the previous track's footer, so tracks must appear in order.
        int searchIndex = 0;
        for(int currentTrack = startTrack; currentTrack < startTrack + trackNumber; currentTrack++) {
            byte[] sentinelHeader;
            byte[] sentinelFooter;
            switch(currentTrack) {
                case 0:
                    sentinelHeader = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_HEADER;
                    sentinelFooter = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_FOOTER;
                    break;
                case 1:
                    sentinelHeader = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER;
                    sentinelFooter = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER;
                    break;
                case 2:
                    sentinelHeader = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER;
                    sentinelFooter = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER;
                    break;
                default:
                    sentinelHeader = null;
                    sentinelFooter = null;
                    break;
            }

            // If the header is missing, the track is skipped and searchIndex stays where it was,
            // so the next track is searched from the same place.
            int startIndex = BXLUtility.linearSearch(receivedDataByte, searchIndex, receivedDataByte.length, sentinelHeader);
            if(startIndex >= 0) {
                int endIndex = BXLUtility.linearSearch(receivedDataByte, startIndex + sentinelFooter.length, receivedDataByte.length, sentinelFooter);
                // When the footer is found, the bytes between header and footer become the track;
                // when it is not, the loop ends, keeping tracks already copied and leaving later
                // ones empty.
                if(endIndex >= 0) {
                    trackDataTemp[currentTrack] = BXLUtility.copyOfRange(receivedDataByte,startIndex + sentinelHeader.length, endIndex);
                    result = true;
                    // The next track's header is searched only after this footer.
                    searchIndex = endIndex + sentinelFooter.length;
                }
                else
                    break;
            }
        }

        if(result)
            return trackDataTemp;
        else
            return null;
    }

    /**
     * Parses an unencrypted response that must start with the header chosen by the track mask and
     * end with the common end marker; when more than one track is requested, the body between them
     * is split on separator byte 28. Returns three arrays indexed by track, with empty arrays for
     * tracks not requested, or null when the mask is unknown, the header or end marker does not
     * match, or a needed separator is absent.
     */
    private byte[][] getTrackData(int tracks, byte[] receivedDataByte)
    {
        int separatorIndex, separatorIndex2;
        byte[][] trackDataTemp=null;
        switch (tracks) {
            case 1:
            {
                byte[] msrTrack1Header = MobileCommand.MSR_NORMAL_TRACK_1_HEADER;
                // The header is compared with the first bytes and the end marker with the last
                // bytes; a mismatch at either end yields null, and the caller then keeps its
                // buffer.
                byte[] msrTrackHeader = BXLUtility.copyOfRange(receivedDataByte, 0, msrTrack1Header.length);
                if (BXLUtility.equals(msrTrack1Header, msrTrackHeader)) {
                    byte[] msrTrackEnd = MobileCommand.MSR_NORMAL_END;
                    byte[] msrTrackEndRec = BXLUtility.copyOfRange(receivedDataByte, receivedDataByte.length - msrTrackEnd.length, receivedDataByte.length);
                    if (BXLUtility.equals(msrTrackEnd, msrTrackEndRec)) {
                        trackDataTemp = new byte[3][];
                        // Track 1 length is the total minus header and end marker; for example, a
                        // 20-byte response with a 2-byte header and a 1-byte end marker gives 17
                        // bytes copied from index 2.
                        trackDataTemp[0] = new byte[receivedDataByte.length - msrTrack1Header.length - msrTrackEnd.length];
                        System.arraycopy(receivedDataByte, msrTrack1Header.length, trackDataTemp[0], 0, trackDataTemp[0].length);
                        trackDataTemp[1] = new byte[0];
                        trackDataTemp[2] = new byte[0];
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    return null;
                }
                break;
            }
            case 2:
            {
                byte[] msrTrack2Header = MobileCommand.MSR_NORMAL_TRACK_2_HEADER;
                byte[] msrTrackHeader = BXLUtility.copyOfRange(receivedDataByte, 0, msrTrack2Header.length);
                if (BXLUtility.equals(msrTrack2Header, msrTrackHeader)) {
                    byte[] msrTrackEnd = MobileCommand.MSR_NORMAL_END;
                    byte[] msrTrackEndRec = BXLUtility.copyOfRange(receivedDataByte, receivedDataByte.length - msrTrackEnd.length, receivedDataByte.length);
                    if (BXLUtility.equals(msrTrackEnd, msrTrackEndRec)) {
                        trackDataTemp = new byte[3][];
                        trackDataTemp[0] = new byte[0];
                        trackDataTemp[1] = new byte[receivedDataByte.length - msrTrack2Header.length - msrTrackEnd.length];
                        System.arraycopy(receivedDataByte, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length, trackDataTemp[1], 0, trackDataTemp[1].length);
                        trackDataTemp[2] = new byte[0];
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    return null;
                }
                break;
            }
            case 4:
            {
                byte[] msrTrack3Header = MobileCommand.MSR_NORMAL_TRACK_3_HEADER;
                byte[] msrTrackHeader = BXLUtility.copyOfRange(receivedDataByte, 0, msrTrack3Header.length);
                if (BXLUtility.equals(msrTrack3Header, msrTrackHeader)) {
                    byte[] msrTrackEnd = MobileCommand.MSR_NORMAL_END;
                    byte[] msrTrackEndRec = BXLUtility.copyOfRange(receivedDataByte, receivedDataByte.length - msrTrackEnd.length, receivedDataByte.length);
                    if (BXLUtility.equals(msrTrackEnd, msrTrackEndRec)) {
                        final int track1Index = 0;
                        final int track2Index = 1;
                        final int track3Index = 2;
                        trackDataTemp = new byte[3][];
                        trackDataTemp[track1Index] = new byte[0];
                        trackDataTemp[track2Index] = new byte[0];
                        trackDataTemp[track3Index] = new byte[receivedDataByte.length - msrTrack3Header.length - msrTrackEnd.length];
                        System.arraycopy(receivedDataByte, msrTrack3Header.length, trackDataTemp[track3Index], 0, trackDataTemp[track3Index].length);
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    return null;
                }
                break;
            }
            case 3:
            {
                byte[] msrTrack1Header = MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER;
                byte[] msrTrack1rHeader = BXLUtility.copyOfRange(receivedDataByte, 0, msrTrack1Header.length);
                if (BXLUtility.equals(msrTrack1Header, msrTrack1rHeader)) {
                    byte[] msrTrackEnd = MobileCommand.MSR_NORMAL_END;
                    byte[] msrTrackEndRec = BXLUtility.copyOfRange(receivedDataByte, receivedDataByte.length - msrTrackEnd.length, receivedDataByte.length);
                    if (BXLUtility.equals(msrTrackEnd, msrTrackEndRec)) {
                        // The separator is searched only in the body, between the header and the
                        // end marker.
                        final byte trackSeparator = 28;
                        separatorIndex = BXLUtility.linearSearch(receivedDataByte, msrTrack1Header.length, receivedDataByte.length - msrTrackEnd.length, trackSeparator);
                        // A two-track response without a separator is rejected as a whole.
                        if (separatorIndex < 0) {
                            return null;
                        }
                        final int track1Index = 0;
                        final int track2Index = 1;
                        final int track3Index = 2;
                        trackDataTemp = new byte[3][];
                        // Example: with header length 2, end length 1, total 10 and the separator
                        // at 5, track 1 gets indices 2 to 4 (3 bytes) and track 2 gets 10 - 1 - 5
                        // - 1 = 3 bytes starting at index 6.
                        trackDataTemp[track1Index] = new byte[separatorIndex - msrTrack1Header.length];
                        System.arraycopy(receivedDataByte, msrTrack1Header.length, trackDataTemp[track1Index], 0, trackDataTemp[track1Index].length);
                        trackDataTemp[track2Index] = new byte[receivedDataByte.length - msrTrackEnd.length - separatorIndex - 1];
                        System.arraycopy(receivedDataByte, separatorIndex + 1, trackDataTemp[track2Index], 0, trackDataTemp[track2Index].length);
                        trackDataTemp[track3Index] = new byte[0];
                    } else {
                        return null;
                    }
                }
                else
                {
                    return null;
                }
                break;
            }
            case 6:
            {
                byte[] msrTrack2Header = MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER;
                byte[] msrTrack2rHeader = BXLUtility.copyOfRange(receivedDataByte, 0, msrTrack2Header.length);
                if (BXLUtility.equals(msrTrack2Header, msrTrack2rHeader)) {
                    byte[] msrTrackEnd = MobileCommand.MSR_NORMAL_END;
                    byte[] msrTrackEndRec = BXLUtility.copyOfRange(receivedDataByte, receivedDataByte.length - msrTrackEnd.length, receivedDataByte.length);
                    if (BXLUtility.equals(msrTrackEnd, msrTrackEndRec)) {
                        final byte trackSeparator = 28;
                        // Same layout as the track 1+2 case, but the two parts go to tracks 2 and
                        // 3 and track 1 stays empty.
                        separatorIndex = BXLUtility.linearSearch(receivedDataByte, msrTrack2Header.length, receivedDataByte.length - msrTrackEnd.length, trackSeparator);
                        if (separatorIndex < 0) {
                            return null;
                        }
                        final int track1Index = 0;
                        final int track2Index = 1;
                        final int track3Index = 2;
                        trackDataTemp = new byte[3][];
                        trackDataTemp[track1Index] = new byte[0];
                        trackDataTemp[track2Index] = new byte[separatorIndex - msrTrack2Header.length];
                        System.arraycopy(receivedDataByte, msrTrack2Header.length, trackDataTemp[track2Index], 0, trackDataTemp[track2Index].length);
                        trackDataTemp[track3Index] = new byte[receivedDataByte.length - msrTrackEnd.length - separatorIndex - 1];
                        System.arraycopy(receivedDataByte, separatorIndex + 1, trackDataTemp[track3Index], 0, trackDataTemp[track3Index].length);
                    } else {
                        return null;
                    }
                }
                else
                {
                    return null;
                }
                break;
            }
            case 7:
            {
                byte[] msrTrack1Header = MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER;
                byte[] msrTrack1rHeader = BXLUtility.copyOfRange(receivedDataByte, 0, msrTrack1Header.length);
                if (BXLUtility.equals(msrTrack1Header, msrTrack1rHeader)) {
                    byte[] msrTrackEnd = MobileCommand.MSR_NORMAL_END;
                    byte[] msrTrackEndRec = BXLUtility.copyOfRange(receivedDataByte, receivedDataByte.length - msrTrackEnd.length, receivedDataByte.length);
                    if (BXLUtility.equals(msrTrackEnd, msrTrackEndRec)) {
                        final byte trackSeparator = 28;
                        separatorIndex = BXLUtility.linearSearch(receivedDataByte, msrTrack1Header.length, receivedDataByte.length - msrTrackEnd.length, trackSeparator);
                        if (separatorIndex < 0) {
                            return null;
                        }
                        // The second separator is searched from just after the first, so the body
                        // splits into three ordered parts; both separators are required.
                        separatorIndex2 = BXLUtility.linearSearch(receivedDataByte, separatorIndex + 1, receivedDataByte.length - msrTrackEnd.length, trackSeparator);
                        if (separatorIndex2 < 0) {
                            return null;
                        }
                        final int track1Index = 0;
                        final int track2Index = 1;
                        final int track3Index = 2;
                        trackDataTemp = new byte[3][];
                        trackDataTemp[track1Index] = new byte[separatorIndex - msrTrack1Header.length];
                        System.arraycopy(receivedDataByte, msrTrack1Header.length, trackDataTemp[track1Index], 0, trackDataTemp[track1Index].length);
                        // Track 2 is the bytes between the two separators; for example, separators
                        // at 8 and 15 give 6 bytes starting at index 9.
                        trackDataTemp[track2Index] = new byte[separatorIndex2 - separatorIndex - 1];
                        System.arraycopy(receivedDataByte, separatorIndex + 1, trackDataTemp[track2Index], 0, trackDataTemp[track2Index].length);
                        // Track 3 runs from just after the second separator up to the start of the
                        // end marker.
                        trackDataTemp[track3Index] = new byte[receivedDataByte.length - msrTrackEnd.length - separatorIndex2 - 1];
                        System.arraycopy(receivedDataByte, separatorIndex2 + 1, trackDataTemp[track3Index], 0, trackDataTemp[track3Index].length);
                    } else {
                        return null;
                    }
                }
                else
                {
                    return null;
                }
                break;
            }
            default:
                return null;
        }
        return trackDataTemp;
    }

    /**
     * Routes one buffer, taking its position as the count of valid bytes. Data that is recognized
     * clears the buffer, and data that is not is left in place.
     */
    public void dispatch(ByteBuffer receivedDataBuffer) throws InterruptedException {
        int directIOCommand = posPrinterService.getDirectIOCommand();
        if (directIOCommand > 0) {
            // The pending command is reset before matching, so it applies to this call only,
            // whether or not the bytes match its expected response.
            posPrinterService.setDirectIOCommand(0);
            switch (directIOCommand) {
                case 3:
                    // array() exposes the whole backing array, so the comparison is limited to the
                    // first position() bytes.
                    byte[] readData = receivedDataBuffer.array();
                    int readDataLength = receivedDataBuffer.position();
                    final byte[] MEMORY_SWITCH_START_SETTING_RESPONSE_FOR_4WPRINTER = MobileCommand.MEMORY_SWITCH_START_SETTING_RESPONSE;

                    // A matching response is only consumed; no event is raised for it.
                    if (BXLUtility.equals(BXLUtility.copyOfRange(readData, 0, readDataLength), MEMORY_SWITCH_START_SETTING_RESPONSE_FOR_4WPRINTER)) {
                        receivedDataBuffer.clear();
                    }
                    break;
                case 2:
                    byte[] readData2 =  receivedDataBuffer.array();
                    // Accepted when the data starts with the battery status response header and
                    // the last received byte is 0; the byte at index 2 then becomes the event's
                    // data. get returns a signed byte, so values from 0x80 up become negative
                    // ints.
                    if (BXLUtility.equals(readData2, MobileCommand.BATTERY_STATUS_RESPONSE_HEADER, MobileCommand.BATTERY_STATUS_RESPONSE_HEADER.length) && receivedDataBuffer.get(receivedDataBuffer.position() - 1) == (byte) 0x0) {
                        int result = receivedDataBuffer.get(2);
                        DirectIOEvent directIOEvent = new DirectIOEvent(posPrinterService, directIOEventNumber++, result, null);
                        eventQueue.put(directIOEvent);
                        receivedDataBuffer.clear();
                    }
                    break;
                case 1:
                    // Raw passthrough: whatever has arrived is copied into the event's object with
                    // data 0, and the buffer is cleared.
                    DirectIOEvent directIOEvent1 = new DirectIOEvent(posPrinterService, directIOEventNumber++, 0, BXLUtility.copyOfRange(receivedDataBuffer.array(), 0, receivedDataBuffer.position()));
                    eventQueue.put(directIOEvent1);
                    receivedDataBuffer.clear();
                    break;
            }
        } else {
            // The bytes are decoded with the platform default charset, trimmed, and searched for
            // the completion marker anywhere in the text.
            String responseMessage = new String(receivedDataBuffer.array(), 0, receivedDataBuffer.position()).trim();

            if (responseMessage.indexOf("_BIXOLON") >= 0) {
                // take() blocks until an output ID is available and pairs each marker with the
                // oldest pending ID; after a printing error, no ID is taken.
                if(occuredErrorPrinting == false) {
                    final int outputID = outputIDQueue.take();
                    eventQueue.put(new OutputCompleteEvent(posPrinterService, outputID));
                }

                // Reset here so that only the one completion following a fault is suppressed.
                occuredErrorPrinting = false;
                receivedDataBuffer.clear();
            } else {
                dispatchForMSR(receivedDataBuffer);
            }
        }
    }

    /**
     * Handles card reader data; nothing happens unless an MSR service is attached.
     */
    public void dispatchForMSR(ByteBuffer receivedDataBuffer) throws InterruptedException {
        // 4-byte MSR command response: 0x37 0x80 ('A'..'H') 0x00
        if((msrService != null) &&
                receivedDataBuffer.position() == 4 &&
                receivedDataBuffer.get(0) == 55 &&
                (receivedDataBuffer.get(1) & 0xff) == 128 &&
                receivedDataBuffer.get(2) >= 65 &&
                receivedDataBuffer.get(2) <= 72 &&
                receivedDataBuffer.get(3) == 0) {
            // A copy of the command response is forwarded and the buffer is cleared.
            responseQueue.put(BXLUtility.copyOfRange(receivedDataBuffer.array(), 0, receivedDataBuffer.position()));
            receivedDataBuffer.clear();
        }

        if (msrService != null) {
            MSRProperties msrProperties = (MSRProperties) msrService.getProperties();
            byte[][] trackData;

            // Algorithm value 2 selects the sentinel-delimited encrypted format; any other value
            // uses the plain header and end-marker format.
            if (msrProperties.getDataEncryptionAlgorithm() == 2) {
                trackData = getEncryptedTrackData(msrProperties.getTracksToRead(), BXLUtility.copyOfRange(receivedDataBuffer.array(), 0, receivedDataBuffer.position()));
                if (trackData != null) {
                    // The buffer is cleared only when parsing succeeded; otherwise its bytes are
                    // kept.
                    receivedDataBuffer.clear();
                    // Both the encrypted bytes and their lengths are stored, and each non-empty
                    // track is also decrypted into the plain track data; an empty track is stored
                    // as an empty array without calling decrypt.
                    msrProperties.setTrack1EncryptedDataLength(trackData[0].length);
                    msrProperties.setTrack2EncryptedDataLength(trackData[1].length);
                    msrProperties.setTrack3EncryptedDataLength(trackData[2].length);
                    msrProperties.setTrack1EncryptedData(trackData[0]);
                    msrProperties.setTrack2EncryptedData(trackData[1]);
                    msrProperties.setTrack3EncryptedData(trackData[2]);
                    if (trackData[0].length > 0) {
                        msrProperties.setTrack1Data(TripleDes.decrypt(trackData[0]));
                    } else {
                        msrProperties.setTrack1Data(trackData[0]);
                    }
                    if (trackData[1].length > 0) {
                        msrProperties.setTrack2Data(TripleDes.decrypt(trackData[1]));
                    } else {
                        msrProperties.setTrack2Data(trackData[1]);
                    }
                    if (trackData[2].length > 0) {
                        msrProperties.setTrack3Data(TripleDes.decrypt(trackData[2]));
                    } else {
                        msrProperties.setTrack3Data(trackData[2]);
                    }
                }
            } else {
                trackData = getTrackData(msrProperties.getTracksToRead(), BXLUtility.copyOfRange(receivedDataBuffer.array(), 0, receivedDataBuffer.position()));
                if (trackData != null) {
                    receivedDataBuffer.clear();
                    msrProperties.setTrack1Data(trackData[0]);
                    msrProperties.setTrack2Data(trackData[1]);
                    msrProperties.setTrack3Data(trackData[2]);
                }
            }

            // The event data packs the three track lengths into one little-endian int: byte 0
            // holds track 1, byte 1 track 2, byte 2 track 3, and byte 3 is zero. For example,
            // lengths 76, 37 and 0 give 76 + 37 × 256 = 9548.
            if (msrProperties.isDataEventEnabled()) {
                if (trackData != null) {
                    final int EVENT_DATA_LENGTH = 4;
                    ByteBuffer eventData = ByteBuffer.allocate(EVENT_DATA_LENGTH);
                    eventData.order(ByteOrder.LITTLE_ENDIAN);
                    eventData.put(0, (byte) trackData[0].length);
                    eventData.put(1, (byte) trackData[1].length);
                    eventData.put(2, (byte) trackData[2].length);
                    eventData.put(3, (byte) 0);
                    // The event is queued only when the device is also enabled; a failed parse
                    // (null trackData) queues nothing.
                    if (msrProperties.isDeviceEnabled() && msrProperties.isDataEventEnabled()) {
                        eventQueue.put(new DataEvent(msrService, eventData.getInt(0)));
                    }
                }
            }
        }
    }

    /**
     * Checks whether the first length bytes form a 4-byte automatic status report and applies it
     * if so: each condition is compared with its stored property, and only a change updates the
     * property and queues events. Returns false for fewer than 4 bytes or for a pattern that fails
     * the fixed-bit checks, and in that case changes nothing.
     */
    public boolean isAutomaticStatusBack(ByteBuffer receivedDataBuffer, int length) throws InterruptedException {
        POSPrinterProperties printerProperties = (POSPrinterProperties) posPrinterService.getProperties();

        // Absolute get leaves the buffer's position unchanged; length must not exceed the buffer's
        // limit or get throws.
        byte[] receivedDataByte = new byte[length];
        for (int i = 0; i < length; i++) {
            receivedDataByte[i] = receivedDataBuffer.get(i);
        }

        if (receivedDataByte.length >= 4) {
            // Fixed-bit check: byte 0 needs 0x10 set and 0x01, 0x02 and 0x80 clear; byte 1 needs
            // 0x01, 0x02 and 0x80 clear; byte 2 needs its upper four bits clear; byte 3 must equal
            // 0x0f. Only bytes 0 to 3 are examined.
            if ((receivedDataByte[0] & 0x01) != 0
                    || (receivedDataByte[0] & 0x02) != 0
                    || (receivedDataByte[0] & 0x10) != 0x10
                    || (receivedDataByte[0] & 0x80) != 0
                    || (receivedDataByte[1] & 0x01) != 0
                    || (receivedDataByte[1] & 0x02) != 0
                    || (receivedDataByte[1] & 0x80) != 0
                    || (receivedDataByte[2] & 0x10) != 0
                    || (receivedDataByte[2] & 0x20) != 0
                    || (receivedDataByte[2] & 0x40) != 0
                    || (receivedDataByte[2] & 0x80) != 0
                    || receivedDataByte[3] != 0x0f) {
                return false;
            }

            // A report equal to the initial value re-arms the error latch, so the next fault can
            // raise an ErrorEvent again.
            if (receivedDataByte[0] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[0]
                    && receivedDataByte[1] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[1]
                    && receivedDataByte[2] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[2]
                    && receivedDataByte[3] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[3]) {
                occuredErrorEvent = false;
            }

            // states: 4 = error, 2 = idle
            if (!printerProperties.isCoverOpen()
                    && (receivedDataByte[0] & (byte) 0x20) == (byte) 0x20) {
                // Cover open (bit 0x20 of byte 0) sets state 4 and queues status 11; if jobs are
                // queued, it also flags the printing error and queues one ErrorEvent unless the
                // latch is set. For example, the first report with the bit set does all this, and
                // an identical second report does nothing.
                printerProperties.setCoverOpen(true);
                printerProperties.setState(4);
                eventQueue.put(new StatusUpdateEvent(posPrinterService, 11));
                if(!printQueue.isEmpty()) {
                    occuredErrorPrinting = true;
                    if (occuredErrorEvent == false) {
                        occuredErrorEvent = true;
                        eventQueue.put(new ErrorEvent(posPrinterService, 114, 201, 0, 11));
                    }
                }
            } else if (printerProperties.isCoverOpen()
                    && (receivedDataByte[0] & (byte) 0x20) != (byte) 0x20) {
                // Closing the cover sets idle state 2 but leaves the printing-error flag and the
                // error latch as they are.
                printerProperties.setCoverOpen(false);
                printerProperties.setState(2);
                eventQueue.put(new StatusUpdateEvent(posPrinterService, 12));
            }

            // Both bits 0x0c of byte 2 must be set for empty; only one of them set counts as not
            // empty.
            if (!printerProperties.isRecEmpty()
                    && (receivedDataByte[2] & (byte) 0x0c) == (byte) 0x0c) {
                printerProperties.setRecEmpty(true);
                printerProperties.setState(4);
                eventQueue.put(new StatusUpdateEvent(posPrinterService, 24));
                if(!printQueue.isEmpty()) {
                    occuredErrorPrinting = true;
                    if (occuredErrorEvent == false) {
                        occuredErrorEvent = true;
                        eventQueue.put(new ErrorEvent(posPrinterService, 114, 203, 0, 11));
                    }}
            } else if (printerProperties.isRecEmpty()
                    && (receivedDataByte[2] & (byte) 0x0c) != (byte) 0x0c) {
                printerProperties.setRecEmpty(false);
                printerProperties.setState(2);
                eventQueue.put(new StatusUpdateEvent(posPrinterService, 26));
            }

            // Near-end needs both bits 0x03 of byte 2. Only while the cover is closed can near-end
            // raise the printing error and an ErrorEvent; with the cover open, the same change
            // only updates properties and queues status events.
            if (!printerProperties.isCoverOpen()) {
                if (!printerProperties.isRecNearEnd()
                        && (receivedDataByte[2] & (byte) 0x03) == (byte) 0x03) {
                    printerProperties.setRecNearEnd(true);
                    printerProperties.setState(4);
                    eventQueue.put(new StatusUpdateEvent(posPrinterService, 25));
                    if(!printQueue.isEmpty()) {
                        occuredErrorPrinting = true;
                        if (occuredErrorEvent == false) {
                            occuredErrorEvent = true;
                            eventQueue.put(new ErrorEvent(posPrinterService, 114, 203, 0, 11));
                        }
                    }
                } else if (printerProperties.isRecNearEnd()
                        && (receivedDataByte[2] & (byte) 0x03) != (byte) 0x03) {
                    printerProperties.setRecNearEnd(false);
                    printerProperties.setState(2);
                    eventQueue.put(new StatusUpdateEvent(posPrinterService, 26));
                }
            } else {
                if (!printerProperties.isRecNearEnd()
                        && (receivedDataByte[2] & (byte) 0x03) == (byte) 0x03) {
                    printerProperties.setRecNearEnd(true);
                    printerProperties.setState(4);
                    eventQueue.put(new StatusUpdateEvent(posPrinterService, 25));
                } else if (printerProperties.isRecNearEnd()
                        && (receivedDataByte[2] & (byte) 0x03) != (byte) 0x03) {
                    printerProperties.setRecNearEnd(false);
                    printerProperties.setState(2);
                    eventQueue.put(new StatusUpdateEvent(posPrinterService, 26));
                }
            }

            // Bit 0x04 of byte 0 is mirrored into the drawer's opened property; no event is queued
            // for drawer changes here.
            if (cashDrawerService != null) {
                CashDrawerProperties cashDrawerProperties = (CashDrawerProperties) cashDrawerService.getProperties();

                if (!cashDrawerProperties.isDrawerOpened()
                        && (receivedDataByte[0] & (byte) 0x04) == (byte) 0x04) {
                    cashDrawerProperties.setDrawerOpened(true);
                } else if (cashDrawerProperties.isDrawerOpened()
                        && (receivedDataByte[0] & (byte) 0x04) != (byte) 0x04) {
                    cashDrawerProperties.setDrawerOpened(false);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Passing null turns off drawer tracking in isAutomaticStatusBack.
     */
    public synchronized void setCashDrawerService(CashDrawerBaseService cashDrawerService) {
        this.cashDrawerService = cashDrawerService;
    }

    /**
     * The service and its response queue are replaced together; passing a null service turns off
     * MSR handling in dispatchForMSR.
     */
    public synchronized void setMSRService(MSRBaseService msrService, BlockingQueue<byte[]> responseQueue) {
        this.msrService = msrService;
        this.responseQueue = responseQueue;
    }
}
