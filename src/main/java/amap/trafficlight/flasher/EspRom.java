/*
 * Drives the chip's ROM bootloader over a Serial link with SLIP-framed command packets. command
 * sends each request and waits for the matching reply, while readFrame and readByte decode
 * incoming bytes from a buffer whose cursor, end and inFrame state persist across calls. inspect
 * and flash both begin with connect, which syncs, reads security info and rejects protected
 * devices. They then attach the SPI flash and read its size from the JEDEC ID. flash writes each
 * segment in 1024-byte blocks, reports progress, and checks each segment by MD5 before starting
 * the next.
 */
package amap.trafficlight.flasher;

import static amap.trafficlight.flasher.FirmwareImage.i32;
import static amap.trafficlight.flasher.FirmwareImage.u16;
import static amap.trafficlight.flasher.FirmwareImage.u8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/** Minimal ESP32-C3 ROM bootloader client. */
final class EspRom {
interface Serial { void write(byte[] bytes, int timeoutMillis) throws IOException; int read(byte[] buffer, int timeoutMillis) throws IOException; }
interface Progress { void update(String message, int percent); }

private static final int SYNC = 0x08, READ_REG = 0x0a, WRITE_REG = 0x09;
private static final int SPI_SET_PARAMS = 0x0b, SPI_ATTACH = 0x0d, FLASH_BEGIN = 0x02, FLASH_DATA = 0x03, FLASH_MD5 = 0x13;
private static final int GET_SECURITY_INFO = 0x14, BLOCK = 1024, TIMEOUT = 3000;
private final Serial serial;
private final byte[] input = new byte[BLOCK];
/**
 * Bytes input[cursor..end) are still unread, and inFrame records that a 0xc0 delimiter was seen.
 * This state survives between commands, so bytes left over from one reply are consumed by the next
 * read.
 */
private int cursor, end; private boolean inFrame;

EspRom(Serial serial) { this.serial = serial; }

private FirmwareImage.Chip connect() throws IOException {
sync();
// Twenty data bytes are requested: the chip id comes from offset 12 and the checked flags come
// from offsets 0 and 4.
Reply info = command(GET_SECURITY_INFO, new byte[0], 0, 20, TIMEOUT);
FirmwareImage.Chip chip = FirmwareImage.Chip.fromId(i32(info.data, 12));
// A set bit 0 or bit 2 in the first word, or an odd count of set bits in byte 4, rejects the
// device.
if ((i32(info.data, 0) & 5) != 0 || Integer.bitCount(u8(info.data, 4)) % 2 != 0)
throw new IOException("设备已启用安全启动、加密或安全下载，无法使用此固件烧录方式");
return chip;
}

String inspect() throws IOException {
FirmwareImage.Chip chip = connect();
command(SPI_ATTACH, words(0, 0), 0, 0, TIMEOUT);
int bytes = readFlashSize();
// Integer division, so a 1 << 22 byte flash reports 4 MB.
return "检测到 " + chip.label + " · " + bytes / (1024 * 1024) + " MB Flash";
}

void flash(FirmwareImage firmware, Progress progress) throws IOException {
progress.update("正在连接 ESP32 下载模式…", 0);
FirmwareImage.Chip chip = connect();
// Firmware built for another chip is refused before any flash command is sent.
if (chip != firmware.chip) throw new IOException("实际设备为 " + chip.label + "，请选择对应固件");
command(SPI_ATTACH, words(0, 0), 0, 0, TIMEOUT);
int size = readFlashSize();
// Passes the detected size together with a fixed 64 KB block, 4 KB sector and 256-byte page
// geometry, plus a 0xffff mask.
command(SPI_SET_PARAMS, words(0, size, 64 * 1024, 4096, 256, 0xffff), 0, 0, TIMEOUT);
int done = 0, lastPercent = 0;
for (FirmwareImage.Segment segment : firmware.segments) {
// Ceiling division: a 2500-byte segment needs 3 blocks, and the last one carries 452 bytes that
// writeBlock pads.
int blocks = (segment.data.length + BLOCK - 1) / BLOCK;
String offset = String.format(Locale.ROOT, "0x%05X", segment.address);
progress.update("正在准备写入 " + offset + "…", lastPercent);
// FLASH_BEGIN gets a 90 s wait, far longer than the 3 s default used for the other commands.
command(FLASH_BEGIN, words(segment.data.length, blocks, BLOCK, segment.address, 0), 0, 0, 90000);
for (int block = 0; block < blocks; block++) {
int offsetInSegment = block * BLOCK, length = Math.min(BLOCK, segment.data.length - offsetInSegment);
writeBlock(segment.data, offsetInSegment, length, block);
// The percentage covers all segments together: with firmware.bytes at 2,000,000 it reads 50 after
// 1,000,000 bytes. At the 4 MB maximum, done * 100 stays within int range.
done += length; int percent = done * 100 / firmware.bytes;
// Capped at 99 so that 100 is reported only after every segment has verified.
if (percent != lastPercent) { lastPercent = percent; progress.update("正在写入 " + offset + "…", Math.min(percent, 99)); }
}
progress.update("正在校验 " + offset + "…", Math.min(lastPercent, 99)); verify(segment, offset);
}
progress.update("烧录成功，Flash 校验通过。请松开 BOOT 后按一下 RESET。", 100);
}

private void sync() throws IOException {
// A 36-byte payload: four fixed leading bytes followed by 32 bytes of 0x55.
byte[] sync = new byte[36]; Arrays.fill(sync, (byte) 0x55); sync[0] = 7; sync[1] = 7; sync[2] = 0x12; sync[3] = 0x20;
for (int attempt = 0; attempt < 3; attempt++) {
// Each attempt waits only 700 ms. Only timeouts are retried; an error status propagates at once.
try { command(SYNC, sync, 0, 0, 700); return; }
catch (NoResponse error) {
if (attempt == 2) throw new IOException("未收到 ESP32 响应。请按住 BOOT，按一下 RESET，再松开 BOOT 后重试。", error);
}
}
}

private int readFlashSize() throws IOException {
int spiUser = 0x60002018, spiUser2 = 0x60002020, spiMisoLength = 0x60002028;
int spiW0 = 0x60002058, spiCmd = 0x60002000, spiCmdUsr = 1 << 18;
// These three registers are saved first and restored in finally, so the SPI settings come back
// even when the read fails or times out.
int oldUser = readRegister(spiUser), oldUser2 = readRegister(spiUser2), oldMisoLength = readRegister(spiMisoLength);
int jedec;
try {
writeRegister(spiMisoLength, 23); // 24 data bits
writeRegister(spiUser, 0x90000000); writeRegister(spiUser2, 0x7000009f); // RDID 0x9f
writeRegister(spiW0, 0);
writeRegister(spiCmd, spiCmdUsr);
// Polls until the busy bit clears, giving up after ten reads.
for (int i = 0; (readRegister(spiCmd) & spiCmdUsr) != 0; i++) if (i == 9) throw new IOException("读取 Flash 型号超时");
jedec = readRegister(spiW0);
} finally {
writeRegister(spiUser, oldUser); writeRegister(spiUser2, oldUser2); writeRegister(spiMisoLength, oldMisoLength);
}
// The manufacturer is the low byte and the capacity exponent is bits 16–23. Capacity 22 gives 1 <<
// 22 = 4 MB, and 25 is the accepted upper limit.
int capacity = (jedec >>> 16) & 0xff, manufacturer = jedec & 0xff;
if (manufacturer == 0 || manufacturer == 0xff || capacity < 22 || capacity > 25)
throw new IOException("无法确认 Flash 容量，烧录需要至少 4 MB Flash（JEDEC ID " +
String.format(Locale.ROOT, "%06X", jedec & 0xffffff) + "）");
return 1 << capacity;
}

private int readRegister(int address) throws IOException { return command(READ_REG, words(address), 0, 0, TIMEOUT).value; }
private void writeRegister(int address, int value) throws IOException { command(WRITE_REG, words(address, value, 0xffffffff, 0), 0, 0, TIMEOUT); }

private void writeBlock(byte[] data, int offset, int length, int sequence) throws IOException {
// The header holds the data length (always BLOCK), the sequence number and 8 zero bytes, followed
// by one full block.
byte[] payload = new byte[16 + BLOCK]; ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
.putInt(BLOCK).putInt(sequence);
// A short final block is padded with 0xff up to BLOCK, and the checksum covers that padding too.
System.arraycopy(data, offset, payload, 16, length); Arrays.fill(payload, 16 + length, payload.length, (byte) 0xff);
// The checksum starts at 0xef and is XORed with every data byte. It travels in the command
// header's checksum field.
int checksum = 0xef; for (int i = 16; i < payload.length; i++) checksum ^= u8(payload, i);
command(FLASH_DATA, payload, checksum, 0, TIMEOUT);
}

private void verify(FirmwareImage.Segment segment, String offset) throws IOException {
// The 32 reply bytes are ASCII hex text, compared without regard to case against the locally
// computed MD5.
byte[] device = command(FLASH_MD5, words(segment.address, segment.data.length, 0, 0), 0, 32, 30000).data;
byte[] md5 = FirmwareImage.digest("MD5", segment.data, 0, segment.data.length);
StringBuilder expected = new StringBuilder(32);
for (byte b : md5) expected.append(String.format(Locale.ROOT, "%02x", b & 0xff));
if (!expected.toString().equalsIgnoreCase(new String(device, StandardCharsets.US_ASCII)))
throw new IOException("Flash 校验失败（" + offset + "）");
}

/**
 * The request is laid out as direction 0, command, payload length, checksum and payload, all
 * little-endian, then SLIP-escaped. Frames with a different direction or command, or a bad size,
 * are skipped until the deadline, at which point readByte throws NoResponse.
 */
private Reply command(int type, byte[] payload, int checksum, int valuesFollowing, int timeout) throws IOException {
ByteBuffer request = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
request.put((byte) 0).put((byte) type).putShort((short) payload.length).putInt(checksum).put(payload);
serial.write(encode(request.array()), TIMEOUT);
long deadline = now() + timeout;
while (true) {
byte[] frame = readFrame(deadline);
if (frame.length < 8 || frame[0] != 1 || u8(frame, 1) != type) continue;
int size = u16(frame, 2);
if (size < 2 || frame.length != 8 + size) continue;
// The status byte follows valuesFollowing data bytes, or comes right after the header when the
// reply is shorter. For example, GET_SECURITY_INFO with size 22 or more has its status at offset
// 28.
int status = 8 + (size >= valuesFollowing + 2 ? valuesFollowing : 0);
if (frame[status] != 0) throw new IOException(String.format(Locale.ROOT,
"ESP32 指令 0x%02X 失败（状态 0x%02X / 0x%02X）", type, u8(frame, status), u8(frame, status + 1)));
if (size < valuesFollowing + 2) throw new IOException("ESP32 返回的数据长度不足");
// value is the header word at offset 4, which readRegister returns.
return new Reply(i32(frame, 4), Arrays.copyOfRange(frame, 8, 8 + valuesFollowing));
}
}

/**
 * Between 0xc0 delimiters, 0xdb 0xdc stands for 0xc0 and 0xdb 0xdd for 0xdb. An empty frame is
 * treated as a fresh start. A bad escape, or more than 256 decoded bytes, drops the frame until
 * the next delimiter.
 */
private byte[] readFrame(long deadline) throws IOException {
ByteArrayOutputStream out = new ByteArrayOutputStream(); boolean escaped = false;
while (true) {
int value = readByte(deadline);
if (value == 0xc0) {
if (inFrame && !escaped && out.size() != 0) return out.toByteArray();
inFrame = true; out.reset(); escaped = false; continue;
}
if (!inFrame) continue;
if ((escaped && value != 0xdc && value != 0xdd) || out.size() >= 256) { inFrame = false; out.reset(); escaped = false; continue; }
if (escaped) { out.write(value == 0xdc ? 0xc0 : 0xdb); escaped = false; }
else if (value == 0xdb) escaped = true;
else out.write(value);
}
}

private int readByte(long deadline) throws IOException {
while (cursor == end) {
long wait = deadline - now(); if (wait <= 0) throw new NoResponse();
// Each serial read waits at most one second, so the deadline is rechecked at least that often. A
// read returning 0 simply loops.
end = serial.read(input, (int) Math.min(wait, 1000)); cursor = 0;
}
return u8(input, cursor++);
}

/**
 * Monotonic milliseconds, unaffected by changes to the wall clock.
 */
private static long now() { return System.nanoTime() / 1_000_000; }
static byte[] encode(byte[] raw) {
ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length + 2); out.write(0xc0);
for (byte b : raw) { int v = b & 0xff; if (v == 0xc0 || v == 0xdb) { out.write(0xdb); out.write(v == 0xc0 ? 0xdc : 0xdd); } else out.write(v); }
out.write(0xc0); return out.toByteArray();
}
private static byte[] words(int... values) {
ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
for (int value : values) buffer.putInt(value); return buffer.array();
}
private static final class Reply { final int value; final byte[] data; Reply(int value, byte[] data) { this.value = value; this.data = data; } }
private static final class NoResponse extends IOException { NoResponse() { super("ESP32 响应超时，请检查 USB 连接和下载模式"); } }
}
