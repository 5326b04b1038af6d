/*
 * Each case spoils one byte of the placeholder merged image and expects FirmwareImage.fromMerged
 * to refuse it with that exact message. A separate case feeds a stream one byte longer than
 * MAX_SIZE.
 */
package amap.trafficlight.flasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;

/** FirmwareImage's checks, each refusal with its message, on images derived from the placeholder. */
public final class FirmwareImageTest {
    @Test public void refusesBrokenMergedImages() throws IOException {
        assertRefused("请选择包含引导程序、分区表和应用的合并烧录文件（.merged.bin）", 0x8000, 0);
        assertRefused("仅支持 ESP32-C3（收到芯片 ID 6）", 12, 6);
        assertRefused("固件引导程序和应用的芯片型号不一致", 0x10000 + 12, 6);
        assertRefused("固件引导程序须使用 4 MB Flash 配置", 3, 0x30);
        assertRefused("固件分区表无效或超出 4 MB", 0x8005, 0x80); // otadata moved to 0x8000
        assertRefused("分区表缺少地址为 0x10000 的应用分区", 0x8022, 1); // the app row becomes data
        assertRefused("固件分区表校验失败", 0x8010, 'x'); // a label byte
        assertRefused("固件镜像校验失败", 0x20, 1); // a bootloader data byte
        assertRefused("固件镜像 SHA-256 校验失败", 0x10040, 0); // the application's hash
        try {
            // A null chip is enough here because the size refusal comes before anything that would
            // look at the chip.
            FirmwareImage.fromMerged(new ByteArrayInputStream(new byte[FirmwareImage.MAX_SIZE + 1]), null);
            fail("accepted");
        } catch (IOException refused) {
            assertEquals("合并固件文件最大为 4 MB", refused.getMessage());
        }
    }

    /**
     * Reads a fresh copy for each case, so no case sees another's change, and asks for C3 each
     * time, which is why chip id 6 at offset 12 is refused.
     */
    private static void assertRefused(String message, int offset, int value) throws IOException {
        byte[] data = Files.readAllBytes(FlasherTest.PLACEHOLDER.toPath());
        data[offset] = (byte) value;
        try {
            FirmwareImage.fromMerged(new ByteArrayInputStream(data), FirmwareImage.Chip.C3);
            fail("accepted: " + message);
        } catch (IOException refused) {
            assertEquals(message, refused.getMessage());
        }
    }
}
