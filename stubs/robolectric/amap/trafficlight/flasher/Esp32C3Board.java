/*
 * Stand-in for an ESP32-C3 board on USB: its native USB serial/JTAG port (303A:1001) with a CDC-ACM
 * interface and bulk endpoints, held in the ROM bootloader's download mode. The ROM decodes the SLIP
 * command frames that reach it and answers each from the board's own state: registers, where the
 * SPI flash controller's user command RDID puts a JEDEC id for the flash size; a flash array that
 * FLASH_BEGIN erases and FLASH_DATA writes; the MD5 of a flash range. BoardConnection carries the
 * bulk transfers to the attached board.
 */
package amap.trafficlight.flasher;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class Esp32C3Board {
    private static final int SYNC = 0x08, WRITE_REG = 0x09, READ_REG = 0x0a, SPI_SET_PARAMS = 0x0b, SPI_ATTACH = 0x0d;
    private static final int FLASH_BEGIN = 0x02, FLASH_DATA = 0x03, FLASH_MD5 = 0x13, GET_SECURITY_INFO = 0x14;
    private static final int INVALID_MESSAGE = 0x05, BAD_CHECKSUM = 0x07;
    private static final int SPI_CMD = 0x60002000, SPI_USER2 = 0x60002020, SPI_W0 = 0x60002058, SPI_CMD_USR = 1 << 18;
    private static final String SERIAL = "60:55:F9:00:00:01";
    private static final int RDID = 0x9f, WINBOND = 0xef, MEMORY_TYPE = 0x40, SECTOR = 4096;

    /** The board that is plugged in; BoardConnection talks to it. */
    static Esp32C3Board attached;

    final UsbDevice device;
    final byte[] flash;
    private final boolean secureBoot;
    private final Map<Integer, Integer> registers = new HashMap<>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean escaped;
    private byte[] toHost = new byte[0];
    private int flashOffset, blockSize;

    Esp32C3Board(int flashMegabytes, boolean secureBoot) {
        this.secureBoot = secureBoot;
        flash = new byte[flashMegabytes << 20];
        Arrays.fill(flash, (byte) 0xff);
        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 0);
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0xc0, 250);
        configuration.setInterfaces(new Parcelable[]{control, data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x303a, 0x1001, UsbConstants.USB_CLASS_MISC, 2, 1,
                "Espressif", "USB JTAG/serial debug unit", "1.01", new UsbConfiguration[]{configuration},
                SERIAL, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
    }

    /** Bulk OUT: bytes from the host, decoded from SLIP; each whole frame is a command. */
    synchronized void receive(byte[] bytes, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            int value = bytes[i] & 0xff;
            if (value == 0xc0) {
                if (frame.size() > 0) answer(frame.toByteArray());
                escaped = false;
                frame.reset();
            } else if (escaped) {
                frame.write(value == 0xdc ? 0xc0 : 0xdb);
                escaped = false;
            } else if (value == 0xdb) {
                escaped = true;
            } else {
                frame.write(value);
            }
        }
    }

    /** Bulk IN: the board's replies, waiting up to the timeout when there are none yet. */
    synchronized int send(byte[] buffer, int offset, int length, int timeoutMillis) throws InterruptedException {
        if (toHost.length == 0) wait(timeoutMillis);
        int count = Math.min(length, toHost.length);
        System.arraycopy(toHost, 0, buffer, offset, count);
        toHost = Arrays.copyOfRange(toHost, count, toHost.length);
        return count;
    }

    private void answer(byte[] request) {
        if (request.length < 8 || request[0] != 0) return;
        int command = request[1] & 0xff, checksum = FirmwareImage.i32(request, 4);
        ByteBuffer in = ByteBuffer.wrap(request, 8, request.length - 8).order(ByteOrder.LITTLE_ENDIAN);
        int value = 0, error = 0;
        byte[] data = new byte[0];
        switch (command) {
            case SYNC: case SPI_ATTACH: case SPI_SET_PARAMS:
                break;
            case READ_REG:
                value = registers.getOrDefault(in.getInt(), 0);
                break;
            case WRITE_REG:
                int address = in.getInt(), newValue = in.getInt(), mask = in.getInt();
                registers.put(address, registers.getOrDefault(address, 0) & ~mask | newValue & mask);
                if (address == SPI_CMD && (newValue & SPI_CMD_USR) != 0) runSpiCommand();
                break;
            case GET_SECURITY_INFO:
                data = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(0, secureBoot ? 1 : 0).putInt(12, FirmwareImage.Chip.C3.id).array();
                break;
            case FLASH_BEGIN:
                int size = in.getInt();
                in.getInt();
                blockSize = in.getInt();
                flashOffset = in.getInt();
                Arrays.fill(flash, flashOffset, flashOffset + (size + SECTOR - 1) / SECTOR * SECTOR, (byte) 0xff);
                break;
            case FLASH_DATA:
                int length = in.getInt(), sequence = in.getInt(), sum = 0xef;
                for (int i = 24; i < 24 + length; i++) sum ^= request[i] & 0xff;
                if (sum != checksum) error = BAD_CHECKSUM;
                else System.arraycopy(request, 24, flash, flashOffset + sequence * blockSize, length);
                break;
            case FLASH_MD5:
                int start = in.getInt(), count = in.getInt();
                String md5 = String.format("%032x", new BigInteger(1, FirmwareImage.digest("MD5", flash, start, count)));
                data = md5.getBytes(StandardCharsets.US_ASCII);
                break;
            default:
                error = INVALID_MESSAGE;
        }
        ByteBuffer reply = ByteBuffer.allocate(8 + data.length + 2).order(ByteOrder.LITTLE_ENDIAN);
        reply.put((byte) 1).put((byte) command).putShort((short) (data.length + 2)).putInt(value).put(data)
                .put((byte) (error == 0 ? 0 : 1)).put((byte) error);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(toHost, 0, toHost.length);
        out.writeBytes(EspRom.encode(reply.array()));
        toHost = out.toByteArray();
        notifyAll();
    }

    /** The SPI flash controller runs its user command: RDID reads the JEDEC id into W0. */
    private void runSpiCommand() {
        if ((registers.getOrDefault(SPI_USER2, 0) & 0xffff) == RDID) {
            int capacity = Integer.numberOfTrailingZeros(flash.length);
            registers.put(SPI_W0, WINBOND | MEMORY_TYPE << 8 | capacity << 16);
        }
        registers.put(SPI_CMD, 0);
    }
}
