/*
 * Reads a merged flash file of at most 4 MB and checks it before anything reaches the device. The
 * checks cover the marker bytes at 0, 0x8000 and 0x10000, matching chip ids, the flash-size
 * nibble, the partition table entries with their optional MD5 row, and the checksum and optional
 * SHA-256 of both the bootloader and application images. fromMerged then splits the file into
 * address/data segments that EspRom.flash writes in order. The little-endian u8/u16/i32 readers
 * are shared with EspRom.
 */
package amap.trafficlight.flasher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Validates and splits ESP32-C3 merged images. */
final class FirmwareImage {
enum Chip {
C3(0x0005, "ESP32-C3", "c3");
final int id; final String label, asset;
Chip(int id, String label, String asset) { this.id = id; this.label = label; this.asset = asset; }
static Chip fromId(int id) throws IOException {
for (Chip chip : values()) if (chip.id == id) return chip;
throw new IOException("仅支持 ESP32-C3（收到芯片 ID " + id + "）");
}
}
static final class Segment { final int address; final byte[] data; Segment(int address, byte[] data) { this.address = address; this.data = data; } }

/**
 * bytes is the sum of all segment lengths and serves as the 100% mark for progress.
 */
final Chip chip; final Segment[] segments; final int bytes;
private static final int PARTITIONS = 0x8000, APPLICATION = 0x10000;
static final int MAX_SIZE = 4 * 1024 * 1024;

private FirmwareImage(Chip chip, Segment... segments) {
this.chip = chip; this.segments = segments; int total = 0;
for (Segment segment : segments) total += segment.data.length; bytes = total;
}

static FirmwareImage fromMerged(InputStream input, Chip expected) throws IOException {
byte[] data = readImage(input);
// The file must extend at least 24 bytes past 0x10000 and carry the expected marker values at
// offsets 0, 0x8000 and 0x10000.
if (data.length < APPLICATION + 24 || u8(data, 0) != 0xe9 || u16(data, PARTITIONS) != 0x50aa || u8(data, APPLICATION) != 0xe9)
throw new IOException("请选择包含引导程序、分区表和应用的合并烧录文件（.merged.bin）");
// Takes the chip id from offset 12 of the bootloader header; the application header must carry the
// same id.
Chip actual = Chip.fromId(u16(data, 12));
if ((expected != null && actual != expected) || u16(data, APPLICATION + 12) != actual.id)
throw new IOException("固件引导程序和应用的芯片型号不一致");
// The high nibble of header byte 3 must equal 2.
if ((u8(data, 3) >> 4) != 2) throw new IOException("固件引导程序须使用 4 MB Flash 配置");
int applicationEnd = applicationLimit(data);
int bootloaderEnd = verifyEspImage(data, 0, PARTITIONS);
// The application is verified only up to the smaller of its partition end and the file length.
int imageEnd = verifyEspImage(data, APPLICATION, Math.min(applicationEnd, data.length));
// Without an expected chip, the whole file becomes a single segment at address 0.
if (expected == null) return new FirmwareImage(actual, new Segment(0, data));
// Only the used parts are written: the bootloader up to its verified end, the 4 KB at 0x8000,
// 0xe000 up to 0x10000, and the application up to its verified end. The gaps between them are not
// sent.
return new FirmwareImage(actual,
new Segment(0, Arrays.copyOfRange(data, 0, bootloaderEnd)),
new Segment(PARTITIONS, Arrays.copyOfRange(data, PARTITIONS, 0x9000)),
new Segment(0xe000, Arrays.copyOfRange(data, 0xe000, APPLICATION)),
new Segment(APPLICATION, Arrays.copyOfRange(data, APPLICATION, imageEnd)));
}

/**
 * Walks 32-byte rows from 0x8000 across at most 0xc00 bytes (96 rows), stopping at an 0xffff or
 * 0xebeb row. The row whose byte 2 is 0 and whose offset is 0x10000 sets the application end; for
 * example, size 0x100000 gives 0x110000.
 */
private static int applicationLimit(byte[] data) throws IOException {
int applicationEnd = 0, entry = PARTITIONS;
for (; entry < PARTITIONS + 0xc00; entry += 32) {
int magic = u16(data, entry); if (magic == 0xffff || magic == 0xebeb) break;
int offset = i32(data, entry + 4), size = i32(data, entry + 8);
// The long cast keeps offset + size from overflowing before it is compared with 4 MB.
if (magic != 0x50aa || offset < 0x9000 || size <= 0 || (offset & 0xfff) != 0 || (long) offset + size > MAX_SIZE)
throw new IOException("固件分区表无效或超出 4 MB");
if (u8(data, entry + 2) == 0 && offset == APPLICATION) applicationEnd = offset + size;
}
if (applicationEnd == 0) throw new IOException("分区表缺少地址为 0x10000 的应用分区");
// An 0xebeb row stores, in bytes 16 to 31, an MD5 of all rows before it. A table ending in 0xffff
// skips this check.
if (u16(data, entry) == 0xebeb) {
byte[] actual = digest("MD5", data, PARTITIONS, entry - PARTITIONS);
if (!Arrays.equals(actual, Arrays.copyOfRange(data, entry + 16, entry + 32))) throw new IOException("固件分区表校验失败");
}
return applicationEnd;
}

/** Returns the end offset of the image, including checksum and SHA-256 when present. */
private static int verifyEspImage(byte[] data, int start, int limit) throws IOException {
// Walks the 24-byte header and each segment's 8-byte header, XORing segment data into a checksum
// that starts at 0xef.
if (limit - start < 24) throw new IOException("固件镜像不完整");
int segmentCount = u8(data, start + 1);
if (segmentCount < 1 || segmentCount > 16) throw new IOException("固件镜像段数无效");
// Byte 23 equal to 1 means a SHA-256 trailer follows, 0 means none, and anything else is rejected.
boolean hashAppended = u8(data, start + 23) == 1;
if (u8(data, start + 23) > 1) throw new IOException("固件镜像哈希标记无效");
int offset = start + 24, checksum = 0xef;
for (int i = 0; i < segmentCount; i++) {
if (limit - offset < 8) throw new IOException("固件镜像不完整");
int length = i32(data, offset + 4); offset += 8;
if (length < 0 || length > limit - offset) throw new IOException("固件镜像段长度无效");
int segmentEnd = offset + length;
for (; offset < segmentEnd; offset++) checksum ^= u8(data, offset);
}
// Moves to the last byte of the current 16-byte block, where the checksum sits; for example,
// 0x1234 becomes 0x123f.
offset |= 15;
if (offset >= limit || checksum != u8(data, offset)) throw new IOException("固件镜像校验失败");
offset++;
if (hashAppended) {
if (limit - offset < 32) throw new IOException("固件镜像 SHA-256 校验失败");
// The hash covers the image from its header through the checksum byte.
byte[] actual = digest("SHA-256", data, start, offset - start);
if (!Arrays.equals(actual, Arrays.copyOfRange(data, offset, offset + 32)))
throw new IOException("固件镜像 SHA-256 校验失败");
offset += 32;
}
return offset;
}

private static byte[] readImage(InputStream input) throws IOException {
ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
while (true) {
int read = input.read(buffer); if (read == -1) break;
// The size is checked before buffering each chunk, so an oversized file fails early. Empty input
// returns an empty array, which fromMerged rejects.
if (out.size() + read > MAX_SIZE) throw new IOException("合并固件文件最大为 4 MB");
out.write(buffer, 0, read);
}
return out.toByteArray();
}
static byte[] digest(String algorithm, byte[] data, int offset, int length) {
// Every Java platform must provide MD5 and SHA-256, so this catch is not expected to run for the
// algorithms used here.
try { MessageDigest digest = MessageDigest.getInstance(algorithm); digest.update(data, offset, length); return digest.digest(); }
catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
}
static int u8(byte[] data, int offset) { return data[offset] & 0xff; }
static int u16(byte[] data, int offset) { return u8(data, offset) | (u8(data, offset + 1) << 8); }
/**
 * Little-endian. i32 is negative when the top bit is set, which callers reject, for example with
 * length < 0.
 */
static int i32(byte[] data, int offset) { return u16(data, offset) | (u16(data, offset + 2) << 16); }
}
