// Stand-in for the USB serial library's CDC-ACM device class (felhr UsbSerial shape, not served).
package serialport;

import serial.UsbCdcEngine;

public class CdcSerialPort extends SerialPort {
    CdcSerialPort(UsbCdcEngine engine) {
        super(engine);
    }
}
