package amap.trafficlight.flasher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private static final String BUILT_IN_C3_NAME = "\u5185\u7f6e C3 v1.4.2 \u00b7 \u97f3\u91cf\u4e0e\u4eae\u5ea6";
    private static final String USB_PERMISSION = "amap.trafficlight.flasher.USB_PERMISSION";
    private static final int PICK_FIRMWARE = 1;
    private static final int BACKGROUND = 0xfff1f5f3, INK = 0xff17333b, MUTED = 0xff475e60;
    private static final int ACCENT = 0xff176550, ERROR = 0xffa42a26;

    private UsbManager usbManager;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<UsbSerialDriver> devices = new ArrayList<>();
    private FirmwareImage image;
    private UsbSerialDriver awaitingPermission;
    private FirmwareImage pendingImage;
    private boolean busy;
    private String fileName;

    private Spinner devicePicker;
    private TextView deviceStatus, firmwareStatus, operationStatus, progressText, bootStatus;
    private Button refresh, detect, selectC3, selectFile, start, bootPermission;
    private Switch bootSwitch;
    private ProgressBar progress;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (USB_PERMISSION.equals(intent.getAction())) {
                handlePermission(intent);
            } else {
                refreshDevices();
                UsbSerialDriver selected = awaitingPermission;
                if (selected != null && !isAttached(selected.getDevice())) {
                    awaitingPermission = null;
                    pendingImage = null;
                    finishOperation("USB \u5df2\u65ad\u5f00\uff0c\u8bf7\u8fde\u63a5\u8bbe\u5907\u540e\u91cd\u8bd5", true);
                }
            }
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Color.TRANSPARENT : INK);
        int visibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        getWindow().getDecorView().setSystemUiVisibility(visibility);
        buildScreen();
        IntentFilter filter = new IntentFilter(USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(usbReceiver, filter);
    }

    @Override protected void onResume() {
        super.onResume();
        refreshDevices();
        updateBootStatus();
        if (bootSwitch != null) BootReceiver.cancelNotification(this);
    }

    @Override protected void onDestroy() {
        unregisterReceiver(usbReceiver);
        worker.shutdown();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back is ignored while an operation is running.
        if (!busy) super.onBackPressed();
    }

    private void buildScreen() {
        LinearLayout root = vertical();
        root.setBackgroundColor(BACKGROUND);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout content = vertical();
        content.setPadding(dp(20), dp(22), dp(20), dp(24));
        scroll.addView(content);

        LinearLayout heading = vertical();
        heading.setPadding(dp(20), dp(20), dp(20), dp(20));
        heading.setBackground(surface(INK, 0, dp(18)));
        heading.addView(label("\u4fe1\u53f7\u706f\u56fa\u4ef6\u70e7\u5f55", 28, Color.WHITE, true));
        add(heading, label("ESP32-C3 \u00b7 USB OTG" + versionLabel(), 14, 0xffade9d2, false), 7);
        content.addView(heading);

        if (checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED) {
            addBootSettings(content);
        }

        LinearLayout deviceCard = card(content, "USB \u8bbe\u5907");
        deviceStatus = label("", 14, MUTED, false);
        add(deviceCard, deviceStatus, 6);
        devicePicker = new Spinner(this, Spinner.MODE_DROPDOWN);
        devicePicker.setContentDescription("\u9009\u62e9 USB \u8bbe\u5907");
        deviceCard.addView(devicePicker, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));
        refresh = button("\u5237\u65b0 USB \u8bbe\u5907", false);
        refresh.setOnClickListener(view -> refreshDevices());
        add(deviceCard, refresh, 4);
        detect = button("\u68c0\u6d4b\u82af\u7247", false);
        detect.setOnClickListener(view -> {
            UsbSerialDriver target = selectedDevice();
            if (!busy && target != null) requestDevice(target, null);
        });
        add(deviceCard, detect, 8);
        add(deviceCard, label("\u82e5\u8fde\u63a5\u4e0b\u8f7d\u6a21\u5f0f\u5931\u8d25\uff0c\u6309\u4f4f BOOT\uff0c\u6309\u4e00\u4e0b RESET\uff0c\u518d\u677e\u5f00 BOOT \u540e\u91cd\u8bd5\u3002", 14, MUTED, false), 9);

        LinearLayout fileCard = card(content, "\u56fa\u4ef6");
        selectC3 = button(BUILT_IN_C3_NAME, false);
        selectC3.setOnClickListener(view -> loadFirmware(FirmwareImage.Chip.C3, null));
        add(fileCard, selectC3, 10);
        selectFile = button("\u5bfc\u5165\u5408\u5e76\u56fa\u4ef6 .bin", false);
        selectFile.setOnClickListener(view -> pickFile());
        add(fileCard, selectFile, 8);
        firmwareStatus = label("\u8bf7\u9009\u62e9\u8981\u70e7\u5f55\u7684\u56fa\u4ef6", 14, MUTED, false);
        add(fileCard, firmwareStatus, 10);

        LinearLayout operation = card(content, "\u70e7\u5f55");
        operationStatus = label("\u8fde\u63a5\u8bbe\u5907\u5e76\u9009\u62e9\u56fa\u4ef6\u540e\u5373\u53ef\u5f00\u59cb", 14, MUTED, false);
        operationStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(operation, operationStatus, 6);
        LinearLayout progressRow = new LinearLayout(this);
        progressRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(ACCENT));
        progressRow.addView(progress, new LinearLayout.LayoutParams(0, dp(12), 1));
        progressText = label("0%", 14, INK, true);
        progressText.setGravity(android.view.Gravity.END);
        progressRow.addView(progressText, new LinearLayout.LayoutParams(dp(54), dp(24)));
        add(operation, progressRow, 12);
        start = button("\u5f00\u59cb\u70e7\u5f55", true);
        start.setOnClickListener(view -> confirmFlash());
        add(operation, start, 10);

        setContentView(root);
        updateButtons();
    }

    private void addBootSettings(LinearLayout content) {
        LinearLayout card = card(content, "\u542f\u52a8\u8bbe\u7f6e");
        bootSwitch = new Switch(this);
        bootSwitch.setText("\u5f00\u673a\u81ea\u52a8\u542f\u52a8");
        bootSwitch.setTextColor(INK);
        bootSwitch.setMinHeight(dp(48));
        bootSwitch.setChecked(BootReceiver.isEnabled(this));
        card.addView(bootSwitch, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        bootStatus = label("", 14, MUTED, false);
        add(card, bootStatus, 4);
        bootPermission = button("\u5141\u8bb8\u5f00\u673a\u6253\u5f00\u754c\u9762", false);
        bootPermission.setOnClickListener(view -> {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException unavailable) {
                bootStatus.setText("\u8bbe\u5907\u672a\u63d0\u4f9b\u6b64\u8bbe\u7f6e\uff0c\u53ef\u901a\u8fc7\u5f00\u673a\u901a\u77e5\u6253\u5f00\u3002");
            }
        });
        add(card, bootPermission, 8);
        bootSwitch.setOnCheckedChangeListener((button, checked) -> {
            BootReceiver.setEnabled(this, checked);
            updateBootStatus();
            if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !BootReceiver.canOpenApp(this)
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
            }
        });
    }

    private void updateBootStatus() {
        if (bootSwitch == null) return;
        boolean enabled = bootSwitch.isChecked();
        boolean canOpen = BootReceiver.canOpenApp(this);
        bootPermission.setVisibility(enabled && !canOpen ? View.VISIBLE : View.GONE);
        if (!enabled) bootStatus.setText("\u5f00\u542f\u540e\uff0c\u8bbe\u5907\u542f\u52a8\u65f6\u6253\u5f00\u70e7\u5f55\u5de5\u5177\u3002");
        else if (canOpen) bootStatus.setText("\u5f00\u673a\u540e\u6253\u5f00\u70e7\u5f55\u754c\u9762\uff0c\u5199\u5165\u56fa\u4ef6\u4ecd\u9700\u624b\u52a8\u786e\u8ba4\u3002");
        else bootStatus.setText("Android 10 \u53ca\u4ee5\u4e0a\u9700\u5141\u8bb8\u663e\u793a\u5728\u5176\u4ed6\u5e94\u7528\u4e0a\u5c42\u624d\u80fd\u81ea\u52a8\u6253\u5f00\u3002\u4e5f\u53ef\u4ee5\u5f00\u542f\u901a\u77e5\uff0c\u5f00\u673a\u540e\u70b9\u901a\u77e5\u6253\u5f00\u3002");
    }

    private String versionLabel() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return version == null ? "" : " \u00b7 v" + version;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    private void refreshDevices() {
        UsbSerialDriver previous = selectedDevice();
        devices.clear();
        devices.addAll(UsbSerialProber.getDefaultProber().findAllDrivers(usbManager));
        Collections.sort(devices, (left, right) -> Integer.compare(left.getDevice().getDeviceId(),
                right.getDevice().getDeviceId()));

        List<String> names = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < devices.size(); i++) {
            UsbSerialDriver driver = devices.get(i);
            UsbDevice device = driver.getDevice();
            names.add(deviceLabel(driver));
            if (previous != null && previous.getDevice().equals(device)) selected = i;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        devicePicker.setAdapter(adapter);
        devicePicker.setVisibility(devices.isEmpty() ? View.GONE : View.VISIBLE);
        if (!devices.isEmpty()) devicePicker.setSelection(selected);
        deviceStatus.setText(devices.isEmpty() ? "\u672a\u68c0\u6d4b\u5230\u53ef\u7528\u7684 USB \u4e32\u53e3\u8bbe\u5907" :
                "\u9009\u62e9\u8981\u70e7\u5f55\u7684 USB \u8bbe\u5907");
        updateButtons();
    }

    private UsbSerialDriver selectedDevice() {
        int position = devicePicker.getSelectedItemPosition();
        return position >= 0 && position < devices.size() ? devices.get(position) : null;
    }

    private String deviceLabel(UsbSerialDriver driver) {
        UsbDevice device = driver.getDevice();
        String product = device.getProductName() == null ? null : device.getProductName().replace("\u0000", "").trim();
        if (product == null || product.isEmpty()) product = driver.getClass().getSimpleName().replace("SerialDriver", "");
        return String.format(Locale.ROOT, "%s \u00b7 %04X:%04X%s", product,
                device.getVendorId(), device.getProductId(),
                devices.size() > 1 ? " \u00b7 #" + device.getDeviceId() : "");
    }

    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, PICK_FIRMWARE);
        } catch (ActivityNotFoundException ignored) {
            finishOperation("设备没有可用的文件选择器", true);
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_FIRMWARE && result == RESULT_OK && data != null && data.getData() != null) {
            loadFirmware(null, data.getData());
        }
    }

    private void loadFirmware(FirmwareImage.Chip chip, Uri file) {
        image = null;
        fileName = null;
        firmwareStatus.setText("正在检查固件…");
        setProgress("正在读取固件…", 0, false);
        setBusy(true);
        worker.execute(() -> {
            try {
                String name = chip == null ? displayName(file) : BUILT_IN_C3_NAME;
                FirmwareImage parsed;
                try (InputStream input = chip == null ?
                        getContentResolver().openInputStream(file) :
                        getAssets().open("firmware/" + chip.asset + ".merged.bin")) {
                    if (input == null) throw new IOException("无法读取固件文件");
                    parsed = FirmwareImage.fromMerged(input, chip);
                }
                onUi(() -> {
                    image = parsed;
                    fileName = name;
                    firmwareStatus.setText(name + "\n" +
                            (chip == null ? parsed.chip.label + " \u00b7 " : "") +
                            ((parsed.bytes + 1023) / 1024) + " KB 待写入");
                    finishOperation("固件已通过检查", false);
                });
            } catch (IOException | RuntimeException failure) {
                onUi(() -> {
                    firmwareStatus.setText("请选择要烧录的固件");
                    finishOperation(readableError(failure), true);
                });
            }
        });
    }

    private String displayName(Uri file) {
        try (Cursor cursor = getContentResolver().query(file, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        }
        return "导入的固件";
    }

    private void confirmFlash() {
        UsbSerialDriver target = selectedDevice();
        FirmwareImage writeImage = image;
        if (busy || target == null || writeImage == null) return;
        String warning = writeImage.segments.length == 1 ?
                "导入镜像将从 0x0 连续覆盖 Flash，镜像范围内的设备数据可能被清除。" :
                "此操作会覆盖引导程序、分区表、OTA 启动记录和信号灯应用。";
        new AlertDialog.Builder(this)
                .setTitle("烧录 " + writeImage.chip.label)
                .setMessage(fileName + "\n" + deviceLabel(target) + "\n\n" + warning +
                        "\n\n烧录期间请保持 App 打开，并保持 USB 连接。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认烧录", (dialog, which) ->
                        requestDevice(target, writeImage))
                .show();
    }

    private void requestDevice(UsbSerialDriver driver, FirmwareImage writeImage) {
        if (!isAttached(driver.getDevice())) {
            refreshDevices();
            finishOperation("USB 已断开，请连接设备后重试", true);
            return;
        }
        setProgress("正在打开 USB 设备…", 0, false);
        setBusy(true);
        if (usbManager.hasPermission(driver.getDevice())) {
            runDeviceOperation(driver, writeImage);
            return;
        }
        awaitingPermission = driver;
        pendingImage = writeImage;
        setProgress("请允许 App 访问 USB 设备", 0, false);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT;
        PendingIntent intent = PendingIntent.getBroadcast(this, 0,
                new Intent(USB_PERMISSION).setPackage(getPackageName()), flags);
        try {
            usbManager.requestPermission(driver.getDevice(), intent);
        } catch (RuntimeException failure) {
            awaitingPermission = null;
            pendingImage = null;
            intent.cancel();
            finishOperation(readableError(failure), true);
        }
    }

    private void handlePermission(Intent intent) {
        UsbSerialDriver driver = awaitingPermission;
        if (driver == null) return;
        Object value = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (!(value instanceof UsbDevice) || !value.equals(driver.getDevice())) return;
        awaitingPermission = null;
        UsbDevice permitted = (UsbDevice) value;
        FirmwareImage writeImage = pendingImage;
        pendingImage = null;
        if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ||
                !usbManager.hasPermission(permitted)) {
            finishOperation("USB 授权被拒绝，请重新开始并允许设备访问", true);
            return;
        }
        runDeviceOperation(driver, writeImage);
    }

    private boolean isAttached(UsbDevice device) {
        return usbManager.getDeviceList().containsKey(device.getDeviceName());
    }

    private void runDeviceOperation(UsbSerialDriver driver, FirmwareImage writeImage) {
        worker.execute(() -> {
            try {
                String inspected = useDevice(driver, writeImage);
                onUi(() -> {
                    if (inspected != null) finishOperation(inspected, false);
                    else setBusy(false);
                });
            } catch (IOException | RuntimeException failure) {
                onUi(() -> finishOperation(readableError(failure), true));
            }
        });
    }

    private String useDevice(UsbSerialDriver driver, FirmwareImage writeImage) throws IOException {
        UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
        if (connection == null) throw new IOException("无法打开 USB 设备，请重新连接并授权");
        UsbSerialPort port = driver.getPorts().get(0);
        try {
            port.open(connection);
            port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            UsbDevice device = driver.getDevice();
            if (device.getVendorId() == 0x303a && device.getProductId() == 0x1001) {
                onUi(() -> setProgress("正在切换 USB 下载模式…", 0, false));
                enterNativeDownloadMode(port);
            }
            EspRom rom = new EspRom(new EspRom.Serial() {
                @Override public void write(byte[] data, int timeoutMs) throws IOException {
                    port.write(data, timeoutMs);
                }
                @Override public int read(byte[] data, int timeoutMs) throws IOException {
                    return port.read(data, timeoutMs);
                }
            });
            if (writeImage == null) {
                onUi(() -> setProgress("正在检测 ESP32 下载模式…", 0, false));
                return rom.inspect();
            }
            rom.flash(writeImage, (phase, percent) ->
                    onUi(() -> setProgress(phase, percent, false)));
            return null;
        } finally {
            if (port.isOpen()) {
                try { port.close(); } catch (IOException ignored) { }
            } else connection.close();
        }
    }

    private static void enterNativeDownloadMode(UsbSerialPort port) throws IOException {
        // Toggles DTR and RTS in sequence to reset the chip's native USB port into download mode.
        port.setRTS(false);
        port.setDTR(false);
        SystemClock.sleep(100);
        port.setDTR(true);
        SystemClock.sleep(100);
        port.setRTS(true);
        port.setDTR(false);
        SystemClock.sleep(100);
        port.setRTS(false);
        SystemClock.sleep(150);
    }

    private void onUi(Runnable action) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) action.run();
        });
    }

    private void setBusy(boolean value) {
        busy = value;
        if (value) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateButtons();
    }

    private void updateButtons() {
        devicePicker.setEnabled(!busy);
        refresh.setEnabled(!busy);
        detect.setEnabled(!busy && !devices.isEmpty());
        selectC3.setEnabled(!busy);
        selectFile.setEnabled(!busy);
        start.setEnabled(!busy && image != null && !devices.isEmpty());
        start.setAlpha(start.isEnabled() ? 1f : 0.45f);
    }

    private void finishOperation(String message, boolean failed) {
        setProgress(message, progress.getProgress(), failed);
        setBusy(false);
    }

    private void setProgress(String message, int percent, boolean failed) {
        operationStatus.setText(message);
        operationStatus.setTextColor(failed ? ERROR : percent == 100 ? ACCENT : MUTED);
        progress.setProgress(percent);
        progressText.setText(percent + "%");
    }

    private static String readableError(Exception failure) {
        String message = failure.getLocalizedMessage();
        return message == null || message.trim().isEmpty() ? "操作失败，请重新连接设备后重试" : message;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout card(LinearLayout parent, String heading) {
        LinearLayout card = vertical();
        card.setPadding(dp(16), dp(15), dp(16), dp(16));
        card.setBackground(surface(Color.WHITE, 0xffd8e4df, dp(15)));
        card.addView(label(heading, 18, INK, true));
        add(parent, card, 12);
        return card;
    }

    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private TextView label(String value, int sizeSp, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return text;
    }

    private Button button(String text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(14);
        button.setTextColor(primary ? Color.WHITE : INK);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setStateListAnimator(null);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x26457869),
                surface(primary ? ACCENT : 0xffeaf4ef, 0, dp(9)),
                null));
        return button;
    }

    private GradientDrawable surface(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
