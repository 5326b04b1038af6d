/*
 * Runs EspRom against Esp32C3Board through a small EspRom.Serial adapter, with no USB in between.
 * inspect must refuse a board that never answers, one reporting secure boot and one with 2 MB of
 * flash, each with its own message. flash must fail its MD5 verify when flash byte 0 is spoiled
 * after every command.
 */
package amap.trafficlight.flasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The connect rules that detecting and flashing rest on, and the MD5 check after writing. */
@RunWith(RobolectricTestRunner.class)
public final class EspRomTest {
    @Test public void connectRefusesSilentProtectedAndSmallFlashChips() {
        // Writes vanish and every read returns 0 bytes, so inspect sees no reply at all.
        assertRefused("未收到 ESP32 响应。请按住 BOOT，按一下 RESET，再松开 BOOT 后重试。", new EspRom.Serial() {
            @Override public void write(byte[] bytes, int timeoutMillis) { }
            @Override public int read(byte[] buffer, int timeoutMillis) { return 0; }
        });
        assertRefused("设备已启用安全启动、加密或安全下载，无法使用此固件烧录方式", wire(new Esp32C3Board(4, true), false));
        assertRefused("无法确认 Flash 容量，烧录需要至少 4 MB Flash（JEDEC ID 1540EF）", wire(new Esp32C3Board(2, false), false));
    }

    @Test public void flashFailsVerifyWhenTheWrittenFlashDiffers() throws IOException {
        try (InputStream input = new FileInputStream(FlasherTest.PLACEHOLDER)) {
            FirmwareImage image = FirmwareImage.fromMerged(input, FirmwareImage.Chip.C3);
            new EspRom(wire(new Esp32C3Board(4, false), true)).flash(image, (message, percent) -> { });
            fail("verified");
        } catch (IOException refused) {
            // The segment covering byte 0 is the one that fails, and the message names its
            // address.
            assertEquals("Flash 校验失败（0x00000）", refused.getMessage());
        }
    }

    private static void assertRefused(String message, EspRom.Serial serial) {
        try {
            new EspRom(serial).inspect();
            fail("connected");
        } catch (IOException refused) {
            assertEquals(message, refused.getMessage());
        }
    }

    /** The board on a serial link; a faulty one changes flash byte 0 after every command. */
    private static EspRom.Serial wire(Esp32C3Board board, boolean faulty) {
        return new EspRom.Serial() {
            @Override public void write(byte[] bytes, int timeoutMillis) {
                board.receive(bytes, 0, bytes.length);
                // The zero is written after the board has handled the bytes, so it overwrites what
                // FLASH_DATA just put at byte 0 and is still there when FLASH_MD5 is read.
                if (faulty) board.flash[0] = 0;
            }

            @Override public int read(byte[] buffer, int timeoutMillis) throws IOException {
                try {
                    return board.send(buffer, 0, buffer.length, timeoutMillis);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        };
    }
}
