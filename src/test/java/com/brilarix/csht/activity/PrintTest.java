package com.brilarix.csht.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilarix.csht.AppTest;
import com.brilarix.csht.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Printing on a paired Bluetooth ESC/POS printer. */
public class PrintTest extends AppTest {
    private static final Charset GBK = Charset.forName("GBK");
    private static final byte[] TAIL = {0x0A, 0x1B, 0x4A, 0x1E, 0x1D, 0x56, 0x42, 0x01, 0x1B, 0x40};

    private BluetoothSocket socket;
    private PipedInputStream sink;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUpPrinter() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        storeUser("tk", "U1", "张三");
        pairPrinter("Printer-01");
    }

    /** A bonded device whose socket writes into sink; the screens' static device lists emptied. */
    private void pairPrinter(String name) throws Exception {
        for (Class<?> screen : Arrays.asList(DeviceListActivity.class, DeviceListFlatCarActivity.class,
                DeviceListZLActivity.class)) {
            Field f = screen.getDeclaredField("devicedata");
            f.setAccessible(true);
            ((List<?>) f.get(null)).clear();
        }
        ShadowBluetoothDevice.reset();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName(name);
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // The shadow hands every caller the same socket, so this is the one the app connects
        socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        sink = new PipedInputStream(1 << 16);
        shadowOf(socket).setOutputStream(new PipedOutputStream(sink));
        printed.reset();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, String... extras) {
        Intent intent = new Intent(app, screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Waits for the auto-connect, clicks print and confirms the dialog. */
    private static void print(Activity screen, String question) {
        Button button = screen.findViewById(R.id.button_print);
        waitFor(button::isEnabled);
        button.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** All bytes the printer received, once the job's closing commands arrived. */
    private byte[] printed() {
        waitFor(() -> {
            try {
                while (sink.available() > 0) {
                    byte[] buf = new byte[sink.available()];
                    printed.write(buf, 0, sink.read(buf));
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            byte[] all = printed.toByteArray();
            // A job ends with cut and init
            return all.length >= 6 && Arrays.equals(Arrays.copyOfRange(TAIL, 4, 10),
                    Arrays.copyOfRange(all, all.length - 6, all.length));
        });
        return printed.toByteArray();
    }

    private static byte[] text(String s) {
        byte[] data = s.getBytes(GBK);
        byte[] out = Arrays.copyOf(new byte[]{0x1B, 0x74, 0, 0x1D, 0x21, 0, 0x1B, 0x4D, 0}, 9 + data.length);
        System.arraycopy(data, 0, out, 9, data.length);
        return out;
    }

    private static String orderJson(String status) {
        return "{\"uuid\":\"O1\",\"ordernum\":\"YS001\",\"status\":\"" + status + "\",\"truck_num\":\"京A12345\","
                + "\"begin_sitename\":\"一号站\",\"distance\":\"12\",\"currday\":\"3\",\"end_adminname\":\"李四\"}";
    }

    @Test
    public void orderIsPrintedOnTheAutoConnectedPrinter() throws Exception {
        reply("orderdetail", orderJson("1"));
        Activity screen = open(DeviceListActivity.class, "id", "O1").get();
        print(screen, "是否确定要打印该运输单？");
        HttpUrl url = request("orderdetail").getRequestUrl();
        assertEquals("O1", url.queryParameter("uuid"));
        String info = "运输单号：YS001\n当前状态：运输中\n车牌号：京A12345\n车队：\n载货种类：\n起点：一号站\n起点管理员：\n"
                + "出发时间：\n终点：\n到达时间：\n行驶里程：12公里\n今天的第 3 单\n今年的第  单\n今年共  单\n终点管理员(签字)：";
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        want.write(new byte[]{0x1B, 0x61, 0x01});
        want.write(text("示例物流集团\n\n"));
        want.write(text("运输单\n\n"));
        want.write(new byte[]{0x1B, 0x61, 0x00});
        want.write(text(info));
        want.write(text("\n"));
        want.write(text("\n\n"));
        want.write(TAIL);
        assertArrayEquals(want.toByteArray(), printed());
    }

    @Test
    public void orderSlipNamesEachStatus() throws Exception {
        String[][] cases = {{"0", "已撤销"}, {"2", "已结束"}, {"9", "待确认"}, {"5", "5"}};
        for (String[] c : cases) {
            pairPrinter("Printer-01");
            reply("orderdetail", orderJson(c[0]));
            ActivityController<DeviceListActivity> screen = open(DeviceListActivity.class, "id", "O1");
            print(screen.get(), "是否确定要打印该运输单？");
            String slip = new String(printed(), GBK);
            assertTrue(c[0] + ": " + slip, slip.contains("\n当前状态：" + c[1] + "\n"));
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void flatCarOrderIsPrinted() throws Exception {
        reply("flatcarorderdetail", "{\"ordernum\":\"PB001\",\"status\":\"2\",\"flatcar_num\":\"P-01\",\"isoutword\":\"1\","
                + "\"currday\":3,\"distance\":\"99\",\"fzr\":\"王五\"}");
        Activity screen = open(DeviceListFlatCarActivity.class, "id", "F1").get();
        print(screen, "是否确定要打印该平板车运输单？");
        assertEquals("F1", request("flatcarorderdetail").getRequestUrl().queryParameter("uuid"));
        String slip = new String(printed(), GBK);
        assertTrue(slip, slip.startsWith("\u001Ba\u0001"));
        for (String line : new String[]{"样例企业\n\n", "平板车运输单\n\n", "\u001Ba\u0000", "运输单号：PB001\n当前状态：已结束\n车牌号：P-01\n"
                + "市内/市外：市外\n", "\n今天的第 3 单\n", "\n行驶里程(填写)：\n负责人(签字)："}) {
            assertTrue(line + " in " + slip, slip.contains(line));
        }
    }

    @Test
    public void selfPickupSlipsPrintTheirOwnRecords() throws Exception {
        reply("zlprint", "{\"count\":2,\"signature_start_time\":\"08:00\",\"signature_end_time\":\"18:00\",\"list\":["
                + "{\"print_begin_time\":\"08:10\",\"print_end_time\":\"09:00\"},"
                + "{\"print_begin_time\":\"10:10\",\"print_end_time\":\"11:00\"}]}");
        ActivityController<DeviceListZLActivity> first = open(DeviceListZLActivity.class, "truckname", "京A12345", "signature", "S1");
        print(first.get(), "是否确定要打印自拉单吗？");
        HttpUrl url = request("zlprint").getRequestUrl();
        assertEquals("京A12345", url.queryParameter("truckname"));
        assertEquals("S1", url.queryParameter("signature"));
        String slip = new String(printed(), GBK);
        assertTrue(slip, slip.startsWith("\u001Ba\u0001"));
        for (String line : new String[]{"示例单位\n\n", "自拉单\n\n", "\u001Ba\u0000", "车牌号：京A12345\n", "工作时间段起：08:00\n",
                "工作时间段止：18:00\n", "1     08:10   09:00\n", "2     10:10   11:00\n\n", "总计单数：2\n\n", "管理员（签字）：\n\n"}) {
            assertTrue(line + " in " + slip, slip.contains(line));
        }
        first.pause().stop().destroy();

        // The next slip, for another truck and signature, is fetched and printed with its own records
        pairPrinter("Printer-01");
        reply("zlprint", "{\"count\":1,\"signature_start_time\":\"13:00\",\"signature_end_time\":\"14:00\",\"list\":["
                + "{\"print_begin_time\":\"13:10\",\"print_end_time\":\"13:40\"}]}");
        ActivityController<DeviceListZLActivity> second = open(DeviceListZLActivity.class, "truckname", "苏A12345", "signature", "S2");
        print(second.get(), "是否确定要打印自拉单吗？");
        assertEquals("S2", request("zlprint").getRequestUrl().queryParameter("signature"));
        slip = new String(printed(), GBK);
        for (String line : new String[]{"车牌号：苏A12345\n", "工作时间段起：13:00\n", "1     13:10   13:40\n\n", "总计单数：1\n\n"}) {
            assertTrue(line + " in " + slip, slip.contains(line));
        }
        assertFalse(slip, slip.contains("08:10"));
        second.pause().stop().destroy();

        // A signature without records shows the message and prints nothing
        pairPrinter("Printer-01");
        reply("zlprint", "{\"count\":0,\"signature_start_time\":\"\",\"signature_end_time\":\"\",\"list\":[]}");
        Activity unknown = open(DeviceListZLActivity.class, "truckname", "苏A12345", "signature", "S9").get();
        print(unknown, "是否确定要打印自拉单吗？");
        assertEquals("S9", request("zlprint").getRequestUrl().queryParameter("signature"));
        waitFor(() -> "获取短驳单信息失败，请重新打印".equals(ShadowToast.getTextOfLatestToast()));
        idle(50);
        assertEquals(0, sink.available());
    }

    @Test
    public void missingOrderIsReportedFromThePrintingThread() throws Exception {
        reply("orderdetail", "null");
        ActivityController<DeviceListActivity> order = open(DeviceListActivity.class, "id", "O1");
        print(order.get(), "是否确定要打印该运输单？");
        waitFor(() -> "获取运输单信息失败，请重新打印".equals(ShadowToast.getTextOfLatestToast()));
        order.pause().stop().destroy();
        pairPrinter("Printer-01");
        reply("flatcarorderdetail", "null");
        print(open(DeviceListFlatCarActivity.class, "id", "F1").get(), "是否确定要打印该平板车运输单？");
        waitFor(() -> "获取平板车运输单信息失败，请重新打印".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutBluetoothEachScreenSaysSoAndCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        for (Class<? extends Activity> screen : Arrays.asList(DeviceListActivity.class, DeviceListFlatCarActivity.class,
                DeviceListZLActivity.class)) {
            ShadowToast.reset();
            ActivityController<? extends Activity> c = open(screen, "id", "O1", "truckname", "京A12345", "signature", "S1");
            assertEquals("请先打开蓝牙！", ShadowToast.getTextOfLatestToast());
            assertTrue(c.get().isFinishing());
            c.pause().stop().destroy();
        }
    }

    @Test
    public void failedConnectionDisablesPrinting() throws Exception {
        // The shadow's connect throws once the socket is closed
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        Activity screen = open(DeviceListActivity.class, "id", "O1").get();
        waitFor(() -> "无法连接设备".equals(ShadowToast.getTextOfLatestToast()));
        Button button = screen.findViewById(R.id.button_print);
        assertEquals(screen.getString(R.string.connect_print), button.getText().toString());
        assertFalse(button.isEnabled());
    }

    @Test
    public void printWithoutPrinterAsksToConnect() throws Exception {
        pairPrinter("Headset");
        Activity screen = open(DeviceListActivity.class, "id", "O1").get();
        idle(50);
        ((Button) screen.findViewById(R.id.button_print)).performClick();
        assertEquals(screen.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
