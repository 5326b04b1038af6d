/*
 * Drives MainActivity through Launcher with a 4 MB Esp32C3Board without secure boot, checking the
 * screen text after each step and the board's flash after writing. PLACEHOLDER is the built-in C3
 * firmware asset, read from the source tree, and the other test classes reuse it. Flashing takes
 * two taps: the start button, then the confirm button of the dialog it opens.
 */
package amap.trafficlight.flasher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** MainActivity, started by the Launcher with the board stand-in plugged in. */
@RunWith(RobolectricTestRunner.class)
public final class FlasherTest {
    /**
     * A relative path, so the tests must run with the module directory as their working directory.
     */
    static final File PLACEHOLDER = new File("src/main/assets/firmware/c3.merged.bin");
    private final Launcher launcher = new Launcher();
    private final Esp32C3Board board = new Esp32C3Board(4, false);

    @Test public void startShowsTheHeaderWithTheVersionAndTheCards() {
        launcher.start(board);
        String screen = launcher.screen();
        assertTrue(screen, screen.startsWith("信号灯固件烧录\nESP32-C3 \u00b7 USB OTG \u00b7 v1.0\n"));
        for (String card : new String[]{"[开机自动启动: off]", "[刷新 USB 设备]", "[检测芯片]", " C3 v1.4.2 ", " .bin]", "[开始烧录] (disabled)"})
            assertTrue(card, screen.contains(card));
    }

    @Test public void refreshSaysNoneWasFoundThenListsThePluggedBoard() throws Exception {
        launcher.start(null);
        String screen = launcher.screen();
        assertTrue(screen, screen.contains("\u672a\u68c0\u6d4b\u5230\u53ef\u7528\u7684 USB \u4e32\u53e3\u8bbe\u5907\n") && screen.contains("[检测芯片] (disabled)"));
        launcher.plug(board);
        screen = launcher.step("刷新 USB 设备");
        // Launcher prints the Spinner's selection in angle brackets, here the board's product name
        // and vendor:product id.
        assertTrue(screen, screen.contains("<USB JTAG/serial debug unit \u00b7 303A:1001>\n[刷新 USB 设备]\n[检测芯片]\n"));
    }

    @Test public void detectAsksForPermissionAndFindsTheChip() throws Exception {
        launcher.start(board);
        String screen = launcher.step("检测芯片");
        assertTrue(screen, screen.contains("\n检测到 ESP32-C3 · 4 MB Flash\n"));
        // Detection must leave the app holding USB permission for the board's device.
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).hasPermission(board.device));
    }

    @Test public void builtInFirmwareLoadsTheAsset() throws Exception {
        launcher.start(board);
        String screen = launcher.step("C3 v1.4.2");
        assertTrue(screen, screen.contains("\n\u5185\u7f6e C3 v1.4.2 \u00b7 \u97f3\u91cf\u4e0e\u4eae\u5ea6\n13 KB 待写入\n"));
    }

    @Test public void importedFileShowsItsNameAndIsWrittenWholeFromZero() throws Exception {
        File file = new File(Files.createTempDirectory("picked").toFile(), "lights.merged.bin");
        Files.copy(PLACEHOLDER.toPath(), file.toPath());
        launcher.start(board);
        launcher.step(".bin");
        String screen = launcher.step("pick " + file);
        // The display name comes from PickedFileProvider. The same bytes show as 13 KB when chosen
        // as the built-in entry, but as 65 KB here, and the check below expects the whole file at
        // flash offset 0.
        assertTrue(screen, screen.contains("\nlights.merged.bin\nESP32-C3 \u00b7 65 KB 待写入\n"));
        launcher.step("开始烧录");
        launcher.step("确认烧录");
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertArrayEquals(bytes, Arrays.copyOf(board.flash, bytes.length));
    }

    @Test public void importedFileThatIsNoMergedImageIsRefused() throws Exception {
        File file = new File(Files.createTempDirectory("picked").toFile(), "half.bin");
        // Keeping only the first 0x10000 bytes cuts off the application, so the file is refused
        // and the earlier built-in choice is dropped as well, leaving flashing disabled.
        Files.write(file.toPath(), Arrays.copyOf(Files.readAllBytes(PLACEHOLDER.toPath()), 0x10000));
        launcher.start(board);
        launcher.step("C3 v1.4.2");
        launcher.step(".bin");
        String screen = launcher.step("pick " + file);
        assertTrue(screen, screen.contains("\n请选择要烧录的固件\n")
                && screen.contains("\n请选择包含引导程序、分区表和应用的合并烧录文件（.merged.bin）\n")
                && screen.contains("[开始烧录] (disabled)"));
    }

    @Test public void flashingWritesEverySegmentAndEndsAtFullProgress() throws Exception {
        launcher.start(board);
        launcher.step("C3 v1.4.2");
        assertTrue(launcher.step("开始烧录").contains("[确认烧录]"));
        String screen = launcher.step("确认烧录");
        assertTrue(screen, screen.contains("\n烧录成功，Flash 校验通过。请松开 BOOT 后按一下 RESET。\n100%\n"));
        try (InputStream input = new FileInputStream(PLACEHOLDER)) {
            // Each segment's bytes must sit at its own address; the gaps between segments are not
            // compared.
            for (FirmwareImage.Segment segment : FirmwareImage.fromMerged(input, FirmwareImage.Chip.C3).segments)
                assertArrayEquals(segment.data, Arrays.copyOfRange(board.flash, segment.address, segment.address + segment.data.length));
        }
    }
}
