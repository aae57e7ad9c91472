package com.ixledor.app_wssimplephoneapp1789903168737;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixledor.generatedapp.AppView;
import com.ixledor.generatedapp.StunClient;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts MainActivity as Android does and drives it through its views. STUN goes to a responder of
 * the test's own on this machine; the microphone gives short reads, so the sender sends its test
 * tone every 20 ms as on a phone without a microphone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();
    protected StunResponder stun;

    @Before
    public void setUpHost() throws Exception {
        // Mutates a static array, so every STUN query for the rest of the JVM goes to loopback and
        // reaches the responder.
        Arrays.fill(StunClient.FALLBACK_STUN_SERVERS, "127.0.0.1");
        stun = new StunResponder();
        // Reads of 0 bytes from the microphone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return 0;
            }
        });
    }

    @After
    public void tearDownHost() {
        for (ActivityController<MainActivity> controller : controllers) {
            // Activities a test destroyed itself are skipped.
            if (!controller.get().isDestroyed()) controller.destroy();
        }
        // Ends the responder thread through its catch and frees the fixed STUN port for the next
        // test's responder.
        stun.socket.close();
        ShadowLooper.idleMainLooper();
    }

    /** Launches MainActivity and waits for its startup STUN discovery to finish. */
    protected MainActivity launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(controller);
        final MainActivity activity = controller.get();
        // Discovery is over once "Resolving..." is no longer shown, whether it succeeded or fell
        // back.
        await("STUN discovery", () -> text(activity, "STUN: Resolving...") == null);
        return activity;
    }

    protected void destroy(MainActivity activity) {
        for (ActivityController<MainActivity> controller : controllers) {
            if (controller.get() == activity) controller.destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock time, because sockets and engine threads run outside the main looper; each
        // round idles the looper, checks, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("Timed out waiting for " + what);
    }

    /** The first shown view whose text contains the given part, or null. */
    protected static TextView text(Activity activity, String part) {
        // Only shown views count, so texts in hidden tabs are never matched; the first match in
        // tree order wins.
        for (TextView view : shownTexts(activity.getWindow().getDecorView(), new ArrayList<TextView>())) {
            if (view.getText().toString().contains(part)) return view;
        }
        return null;
    }

    protected static String textOf(Activity activity, String part) {
        TextView view = text(activity, part);
        assertNotNull("no view shows " + part, view);
        return view.getText().toString();
    }

    /** Clicks the shown view whose text is exactly the label. */
    protected static void tap(Activity activity, String label) {
        for (TextView view : shownTexts(activity.getWindow().getDecorView(), new ArrayList<TextView>())) {
            // Exact match, unlike text(), so a label that is part of a longer text is not tapped
            // by mistake.
            if (view.getText().toString().equals(label)) {
                view.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no shown button " + label);
    }

    /** The shown texts, in the order of the view tree. */
    protected static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shownTexts(activity.getWindow().getDecorView(), new ArrayList<TextView>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The name field, or the keypad's dial field. */
    protected static EditText field(Activity activity, boolean dial) {
        List<EditText> fields = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), EditText.class, fields);
        // Hidden fields count too: the first EditText in the tree is the name field, the second
        // the dial field.
        return fields.get(dial ? 1 : 0);
    }

    /** The mic and speaker levels the call screen's visualizer draws. */
    protected static float[] levels(Activity activity) throws Exception {
        List<AppView.AudioVisualizerView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), AppView.AudioVisualizerView.class, views);
        Field mic = AppView.AudioVisualizerView.class.getDeclaredField("micLevel");
        Field spk = AppView.AudioVisualizerView.class.getDeclaredField("spkLevel");
        mic.setAccessible(true);
        spk.setAccessible(true);
        return new float[]{mic.getFloat(views.get(0)), spk.getFloat(views.get(0))};
    }

    protected static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The RTP port from the "LAN: ip:port" part of the "You: …" line. */
    protected static int rtpPort(Activity activity) {
        Matcher m = Pattern.compile("LAN: [^:]+:(\\d+)").matcher(textOf(activity, "You: "));
        // The find() result is not checked; group() throws IllegalStateException when the line has
        // no LAN port.
        m.find();
        return Integer.parseInt(m.group(1));
    }

    /** The packets received, as the call screen counts them. */
    protected static int received(Activity activity) {
        Matcher m = Pattern.compile("Rcvd: (\\d+)").matcher(textOf(activity, "Protocol: RTP"));
        // 0 when the counter is not shown yet.
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static List<TextView> shownTexts(View view, List<TextView> found) {
        List<TextView> all = new ArrayList<>();
        collect(view, TextView.class, all);
        for (TextView text : all) {
            if (text.isShown()) found.add(text);
        }
        return found;
    }

    /**
     * Answers STUN Binding Requests on 127.0.0.1:DEFAULT_STUN_PORT with the sender's address, as
     * XOR-MAPPED-ADDRESS or plain MAPPED-ADDRESS, or with another transaction id.
     */
    protected static final class StunResponder extends Thread {
        enum Mode { XOR_MAPPED, MAPPED, WRONG_TRANSACTION }

        volatile Mode mode = Mode.XOR_MAPPED;
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", StunClient.DEFAULT_STUN_PORT));

        StunResponder() throws Exception {
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // The buffer is reused for every request; a longer request is cut to 512 bytes.
            byte[] in = new byte[512];
            try {
                while (true) {
                    DatagramPacket request = new DatagramPacket(in, in.length);
                    socket.receive(request);
                    boolean xor = mode != Mode.MAPPED;
                    byte[] out = new byte[32];
                    // Copies the 20-byte header, which keeps the magic cookie (bytes 4 to 7) and
                    // the transaction id (bytes 8 to 19).
                    System.arraycopy(in, 0, out, 0, 20);
                    // Message type 0x0101, Binding Success Response.
                    out[0] = 0x01;
                    out[1] = 0x01;
                    // Body length 12: one attribute of a 4-byte header and an 8-byte IPv4 address
                    // value.
                    out[3] = 12;
                    // Flips the last transaction-id bit, so the client must reject the reply.
                    if (mode == Mode.WRONG_TRANSACTION) out[19] ^= 1;
                    // Attribute type 0x0020 XOR-MAPPED-ADDRESS or 0x0001 MAPPED-ADDRESS; byte 24
                    // stays 0 as reserved and byte 25 is family 1, IPv4.
                    out[21] = (byte) (xor ? 0x20 : 0x01);
                    out[23] = 8;
                    out[25] = 1;
                    // The XOR form masks the port with the cookie's top 16 bits, e.g. 50004
                    // (0xC354) ^ 0x2112 = 57926 (0xE246).
                    int port = request.getPort() ^ (xor ? 0x2112 : 0);
                    out[26] = (byte) (port >> 8);
                    out[27] = (byte) port;
                    byte[] ip = request.getAddress().getAddress();
                    for (int i = 0; i < 4; i++) {
                        out[28 + i] = (byte) (ip[i] ^ (xor ? in[4 + i] : 0));
                    }
                    socket.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
                }
            } catch (Exception closed) {
                // The test closed the socket.
            }
        }
    }
}
