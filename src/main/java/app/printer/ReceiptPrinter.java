/*
 * Builds printer byte sequences and sends them through BluetoothLink.send along with how many
 * bytes of the buffer to send. Text printing wraps the encoded message in justification, font,
 * size, bold, underline and invert settings, then restores left justification; images go from file
 * to Bitmap to a monochrome matrix to raster bytes, framed by a GS v 0 header. Each public method
 * checks the link state before building anything and returns false when not connected.
 */
package app.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.widget.Toast;

import app.imaging.ImageConverter;
import app.imaging.MonochromeConverter;
import app.imaging.RasterEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Builds ESC/POS byte sequences and passes them to ByteUtil.send. Every print method first
 * requires BluetoothLink.getState() to be 3 and shows its toast only when BluetoothLink.getMode() is 1.
 */
public class ReceiptPrinter {
    /**
     * Reset to {0x00} each time printImage starts and replaced by the encoded raster bytes when
     * conversion works.
     */
    public byte[] lastCommand = null;
    int xOffset = 0;
    int yOffset = 0;
    private Context context;
    /**
     * Used by printText to encode text; a charset the platform lacks throws
     * UnsupportedEncodingException, an IOException.
     */
    private String charsetName;


    protected HexUtil escPos;

    public ReceiptPrinter(Context context) {
        this.context = context;
        charsetName = "ksc5601";
        escPos = new HexUtil();
    }

    /**
     * Returns false if not connected, the file is missing or cannot be opened, conversion gives
     * null, or all four size bytes are zero; otherwise true, whatever sendRasterImage returns.
     */
    public boolean printImage(File imageFile, byte justification, int fontSize, boolean addEOL) {

        lastCommand = new byte[] {0x00};
        if (BluetoothLink.getState() != 3) {
            if (BluetoothLink.getMode() == 1) {
                Toast.makeText(context, "You are not connected to a device", Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        if (!imageFile.exists()) {
            return false;
        }
        Bitmap bitmap;

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(imageFile.getPath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            bitmap = BitmapFactory.decodeStream(fileInputStream);
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // rasterizer is responsible for converting source image to monochrome.
        ImageConverter rasterizer = new MonochromeConverter();
        RasterEncoder monoImg = new RasterEncoder();
        // The converter's width is read after convert(), so encode() uses the width of this image.
        int monoImage[][] = rasterizer.convert(bitmap);

        if (monoImage != null) {
            // call encode() to get byte image.
            lastCommand = monoImg.encode(monoImage, rasterizer.getWidth());
            int xLow = monoImg.getXLow();
            int xHigh = monoImg.getXHigh();
            int yLow = monoImg.getYLow();
            int yHigh = monoImg.getYHigh();

            // short pause before sending the image
            SystemClock.sleep(100);

            // All four size bytes zero means an empty image, which is not sent.
            if (xLow > 0 || xHigh > 0 || yLow > 0 || yHigh > 0) {
                    sendRasterImage(justification, fontSize, xLow, xHigh, yLow, yHigh, lastCommand, lastCommand.length, addEOL);
            }
            else {
                return false;
            }
        }
        else {

            return false;
        }

        return true;
    }

    public boolean sendRasterImage(byte justification, int fontSize, int xLow, int xHigh, int yLow, int yHight,
                                   byte[] mainCommand, int mainCommandLength, boolean addEOL) {
        // Needs 3 + 8 + payload + 3 + 2 bytes, so 25 extra leaves room to spare; only currentIndex
        // bytes are sent. Example: a 100-byte payload gives 125 bytes, of which 114 are sent with
        // EOL or 112 without.
        byte[] modeCommand = new byte[mainCommandLength + 25];

        if (BluetoothLink.getState() != 3) {
            if (BluetoothLink.getMode() == 1) {
                Toast.makeText(context, "You are not connected to a device", Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        System.arraycopy(escPos.setJustification(justification), 0,
                modeCommand, 0, 3);
        System.arraycopy(
                escPos.buildRasterCommand(fontSize, xLow, xHigh, yLow, yHight, mainCommand)
                , 0,
                modeCommand, 3, escPos.buildRasterCommand(fontSize, xLow, xHigh, yLow, yHight, mainCommand).length);

        int currentIndex = 3 + escPos.buildRasterCommand(fontSize, xLow, xHigh, yLow, yHight, mainCommand).length;

        // back to left justification
        System.arraycopy(escPos.setJustification(48), 0, modeCommand, currentIndex, 3);
        currentIndex += 3;
        if (addEOL) {
            // CR LF
            modeCommand[currentIndex] = 0x0d;
            currentIndex++;
            modeCommand[currentIndex] = 0x0A;
            currentIndex++;
        }

        BluetoothLink.send(modeCommand, currentIndex);

        return true;
    }

    /**
     *
     * @param lines - number of lines to feed, each line is 2 bytes
     * @return false if not connected, true otherwise
     */
    public boolean feedLines(int lines) {
        // Each line is a CR LF pair, and the spare last byte is not sent. Example: 3 lines gives a
        // 7-byte buffer and 6 bytes sent; 0 lines sends 0 bytes.
        byte[] modeCommand = new byte[1 + (lines*2)];

        if (BluetoothLink.getState() != 3) {
            if (BluetoothLink.getMode() == 1) {
                Toast.makeText(context, "You are not connected to a device", Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        int iter = 0;
        while (iter < lines) {
            System.arraycopy(HexUtil.crlf, 0,
                    modeCommand, iter * 2, 2);
            iter++;
        }

        BluetoothLink.send(modeCommand, modeCommand.length - 1);

        return true;
    }

    // sends the FS m command
    public boolean sendSpecialCommand() {
        if (BluetoothLink.getState() != 3) {
            if (BluetoothLink.getMode() == 1) {
                Toast.makeText(context, "You are not connected to a device", Toast.LENGTH_SHORT).show();
            }
            return false;
        }


        // FS m is two bytes and is sent whole.
        byte resetCommand[] = escPos.getResetCommand();
        BluetoothLink.send(resetCommand, resetCommand.length);

        return true;
    }

    public boolean printText(byte fontSize, byte charSize, byte justification, int decoration, String msg,
                             boolean addEOL) {


        if (BluetoothLink.getState() != 3) {
            if (BluetoothLink.getMode() == 1) {
                Toast.makeText(context, "You are not connected to a device", Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        byte mainCommand[] = null;
        byte modeCommand[] = null;
        int mainCommandLength = 0;
        try {
            String localName = charsetName;
            mainCommand = msg.getBytes(localName);
            mainCommandLength = mainCommand.length;
            // An empty message returns false with nothing sent.
            if (mainCommandLength <= 0) {
                return false;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            mainCommandLength = 0;
        }

        // Needs 18 bytes of settings, the text, 3 for left justification and 2 for CR LF, so 34
        // extra leaves room; only modeCommandIndex bytes go out. Example: "AB" sends 18 + 2 + 3 +
        // 2 = 25 bytes.
        modeCommand = new byte[mainCommandLength + 34];

        System.arraycopy(escPos.setJustification(justification), 0,
                modeCommand, 0, 3);
        System.arraycopy(escPos.selectFont(fontSize), 0, modeCommand, 3, 3);
        System.arraycopy(escPos.setCharSize(charSize), 0, modeCommand,
                3 + 3, 3);

        // index does not start from beginning, but needs to continue
        int modeCommandIndex = 3 + 3 + 3;
        modeCommand[modeCommandIndex] = 0x1B;
        modeCommandIndex++;
        modeCommand[modeCommandIndex] = 0x45; // bold command

        int bold;
        int underline;

        // bold
        modeCommandIndex++;
        // Decoration bits: 0x01 bold, 0x02 single underline, 0x04 double underline (only if 0x02
        // is clear), 0x08 inverted text; e.g. 0x0B gives bold, single underline and invert.
        if ((decoration & 0x01) == 0x01) {
            bold = 0x01;
        } else {
            bold = 0x00;
        }

        modeCommand[modeCommandIndex] = (byte) bold;
        modeCommandIndex++;


        modeCommand[modeCommandIndex] = 0x1B;
        modeCommandIndex++;
        modeCommand[modeCommandIndex] = 0x2D;
        modeCommandIndex++;
        // underline: single line or double line
        if ((decoration & 0x02) == 0x02) {
            // The underline values are the ASCII digits '1', '2' and '0'.
            underline =  0x31;
        }
        else if ((decoration & 0x04) == 0x04) {
            underline =  0x32;
        }
        else {
            underline =  0x30;
        }
        modeCommand[modeCommandIndex] = (byte) underline;
        modeCommandIndex++;


        modeCommand[modeCommandIndex] = 0x1D;
        modeCommandIndex++;


        modeCommand[modeCommandIndex] = 0x42; // white text command

        // font invert mode
        modeCommandIndex++;
        // value of 1: white on black, value of 0, black on white
        if ((decoration & 0x08) == 0x08) {
            modeCommand[modeCommandIndex] = 0x01;
        }
        else {
            modeCommand[modeCommandIndex] = 0x00;
        }

        modeCommandIndex++;

        System.arraycopy(mainCommand, 0,
                modeCommand, modeCommandIndex, mainCommandLength);
        modeCommandIndex += mainCommandLength;
        // back to left justification
        System.arraycopy(
                escPos.setJustification(48), 0,
                modeCommand, modeCommandIndex, 3);
        modeCommandIndex += 3;


        if (addEOL) {
            // CR LF
            modeCommand[modeCommandIndex] = 0x0d;
            modeCommandIndex++;
            modeCommand[modeCommandIndex] = 0x0A;
            modeCommandIndex++;
        }

        BluetoothLink.send(modeCommand, modeCommandIndex);

        return true;
    }


}
