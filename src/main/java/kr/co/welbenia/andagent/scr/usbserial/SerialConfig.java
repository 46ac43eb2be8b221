/*
 * Groups the serial line settings as enums that each carry an int from getValue, and maps a raw
 * baud number back to its BaudRate constant. The managers in this package assign these enums to
 * static fields on UsbService.
 */
package kr.co.welbenia.andagent.scr.usbserial;

public abstract class SerialConfig {
    /**
     * Each constant's value is the bit rate in bits per second, e.g. BUAD_RATE_9600 returns 9600
     * from getValue.
     */
    public enum BaudRate {
        BUAD_RATE_2400(2400),
        BUAD_RATE_4800(4800),
        BUAD_RATE_9600(9600),
        BUAD_RATE_14400(14400),
        BUAD_RATE_19200(19200),
        BUAD_RATE_38400(38400),
        BUAD_RATE_57600(57600),
        BUAD_RATE_115200(115200),
        BUAD_RATE_128000(128000),
        BUAD_RATE_256000(256000);

        private final int value;

        BaudRate(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Values run 0 to 4 and are fixed in the constructor, so reordering the constants would not
     * change what getValue returns.
     */
    public enum Parity {
        PARITY_NONE(0),
        PARITY_ODD(1),
        PARITY_EVEN(2),
        PARITY_MARK(3),
        PARITY_SPACE(4);

        private final int value;

        Parity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * STOP_BITS_15 carries 3, so for that constant getValue is a code and not a count of stop
     * bits.
     */
    public enum StopBits {
        STOP_BITS_1(1),
        STOP_BITS_15(3),
        STOP_BITS_2(2);

        private final int value;

        StopBits(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum DataBits {
        DATA_BITS_5(5),
        DATA_BITS_6(6),
        DATA_BITS_7(7),
        DATA_BITS_8(8);

        private final int value;

        DataBits(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Values run 0 to 3 and are fixed in the constructor, independent of declaration order.
     */
    public enum FlowControl {
        FLOW_CONTROL_OFF(0),
        FLOW_CONTROL_RTS_CTS(1),
        FLOW_CONTROL_DSR_DTR(2),
        FLOW_CONTROL_XON_XOFF(3);

        private final int value;

        FlowControl(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Get BaudRate Instance
     *
     * @param value BaudRate
     * @return result
     */
    public static BaudRate baudRateOf(int value) {
        // Any number not listed, including 115200 itself, 0 or a negative value, falls to the
        // default, so e.g. baudRateOf(300) returns BUAD_RATE_115200 instead of failing.
        switch (value) {
            case 2400:
                return BaudRate.BUAD_RATE_2400;
            case 4800:
                return BaudRate.BUAD_RATE_4800;
            case 9600:
                return BaudRate.BUAD_RATE_9600;
            case 14400:
                return BaudRate.BUAD_RATE_14400;
            case 19200:
                return BaudRate.BUAD_RATE_19200;
            case 38400:
                return BaudRate.BUAD_RATE_38400;
            case 57600:
                return BaudRate.BUAD_RATE_57600;
            case 128000:
                return BaudRate.BUAD_RATE_128000;
            case 256000:
                return BaudRate.BUAD_RATE_256000;
            default:
                return BaudRate.BUAD_RATE_115200;
        }
    }
}
