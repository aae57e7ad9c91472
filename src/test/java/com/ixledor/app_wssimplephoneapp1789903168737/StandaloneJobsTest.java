/*
 * Exercises the phone app with no backend: the launch screen and microphone request, STUN
 * discovery against the test's responder and its fallback when nothing answers, reading plain and
 * XOR mapped addresses, direct and loopback RTP calls, mute and speaker controls, the keypad, and
 * the tabs with their recent-call list. The direct-call test plays the remote peer with its own
 * UDP sockets and checks RTP header fields with the big-endian readers u16 and u32. tap idles the
 * main looper, so state that follows straight from a click is asserted at once, while anything
 * that waits on packets or threads is awaited.
 */
package com.ixledor.app_wssimplephoneapp1789903168737;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;

import com.ixledor.generatedapp.StunClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2 and 9 to 13 of JOBS.md: the ones that need no server. */
public class StandaloneJobsTest extends PhoneTestBase {

    @Test
    public void launchAsksForTheMicrophoneAndShowsThePhone() throws Exception {
        MainActivity activity = launch();

        // The last permission request must be for exactly one permission, the microphone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertNotNull(text(activity, "Pocket Phone"));
        assertNotNull(text(activity, "voicehub.example"));
        assertNotNull(text(activity, "STUN: "));
        // The default name is "User-" followed by three digits.
        assertTrue(field(activity, false).getText().toString().matches("User-\\d{3}"));
        assertTrue(textOf(activity, "You: ").matches("You: User-\\d{3}.* LAN: [0-9.]+:\\d+ .*"));
        assertNotNull(text(activity, "Contacts ("));
        assertNotNull(text(activity, "Keypad / P2P"));
        assertNotNull(text(activity, "Recent"));
        // No call screen is open at launch.
        assertNull(text(activity, "HANG UP"));
    }

    @Test
    public void stunDiscoveryShowsThePublicEndpointOrTheLocalFallback() throws Exception {
        final MainActivity activity = launch();
        final int port = rtpPort(activity);
        assertEquals("STUN: 127.0.0.1:" + port, textOf(activity, "STUN: "));
        String card = textOf(activity, "Public NAT Endpoint: ");
        assertTrue(card, card.contains("Public NAT Endpoint: 127.0.0.1:" + port + "\n"));
        // The card names the loopback server on the default port, because setup points every
        // fallback server at 127.0.0.1.
        assertTrue(card, card.contains("STUN Server: 127.0.0.1:" + StunClient.DEFAULT_STUN_PORT));

        tap(activity, "Run STUN Discovery Test");
        await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("STUN Resolved: 127.0.0.1:" + port + " ("));

        // No server answers: the local interface stands in for the public endpoint.
        stun.socket.close();
        tap(activity, "Run STUN Discovery Test");
        // The discovering label shows at once, and the fallback result arrives later, so it is
        // awaited.
        assertNotNull(text(activity, "Discovering Public NAT..."));
        await("the fallback", () -> text(activity, "Local Fallback (Direct/LAN)") != null);
        // The fallback's LAN endpoint becomes the STUN line's value.
        String lan = textOf(activity, "Local LAN Endpoint: ").split("Local LAN Endpoint: ")[1].split("\n")[0];
        assertEquals("STUN: " + lan, textOf(activity, "STUN: "));
    }

    @Test
    public void stunReadsPlainMappedAddressesAndRejectsAnotherTransaction() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            stun.mode = StunResponder.Mode.MAPPED;
            // A blocking query on a socket that the test owns, with no activity involved.
            StunClient.StunResult result = StunClient.querySync(socket);
            assertTrue(result.success);
            // In MAPPED mode the address comes back without the XOR, and it still parses to
            // loopback and the socket's own port.
            assertEquals("127.0.0.1", result.publicIp);
            assertEquals(socket.getLocalPort(), result.publicPort);

            stun.mode = StunResponder.Mode.WRONG_TRANSACTION;
            // A flipped bit in the transaction id makes the reply be rejected, so the client falls
            // back to the socket's local port.
            result = StunClient.querySync(socket);
            assertFalse(result.success);
            assertEquals("Local Fallback (Direct/LAN)", result.serverUsed);
            assertEquals(socket.getLocalPort(), result.publicPort);
        }
    }

    @Test
    public void directCallSendsRtpToTheDialledEndpointAndFollowsItsReplies() throws Exception {
        final MainActivity activity = launch();
        tap(activity, "Keypad / P2P");
        tap(activity, "⚡ Direct P2P");
        // An empty dial field only gives this hint toast and starts no call.
        assertEquals("Enter IP:Port (e.g. 192.168.1.5:50004)", ShadowToast.getTextOfLatestToast());

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket peer = new DatagramSocket(0, loopback); DatagramSocket moved = new DatagramSocket(0, loopback)) {
            // A timeout, so a missing packet fails the test instead of hanging it.
            peer.setSoTimeout(5000);
            moved.setSoTimeout(5000);
            field(activity, true).setText("127.0.0.1:" + peer.getLocalPort());
            tap(activity, "⚡ Direct P2P");
            assertNotNull(text(activity, "Connected • Direct P2P Voice"));

            // Past the hole punches, two audio frames in a row: RTP version 2, payload type 0.
            long punchesOver = System.currentTimeMillis() + 500;
            byte[][] frames = new byte[2][];
            int got = 0;
            while (got < 2) {
                // A new buffer for each packet, so the first kept frame is not overwritten by the
                // next receive.
                DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                peer.receive(packet);
                // Only 332-byte packets count: the first must come after 500 ms, and the next
                // 332-byte packet is then taken, so the two frames are consecutive.
                if (packet.getLength() == 332 && (System.currentTimeMillis() > punchesOver || got > 0)) {
                    frames[got++] = packet.getData();
                }
            }
            assertEquals((byte) 0x80, frames[0][0]);
            assertEquals(0, frames[0][1]);
            // The sequence number in bytes 2–3 must step by one; the 0xFFFF mask keeps a wrap from
            // 65535 to 0 at 1, since (0 − 65535) & 0xFFFF = 1.
            assertEquals(1, (u16(frames[1], 2) - u16(frames[0], 2)) & 0xFFFF);
            // The timestamp in bytes 4–7 advances by 160 per frame.
            assertEquals(160, (int) (u32(frames[1], 4) - u32(frames[0], 4)));
            // Bytes 8–11 stay the same across both frames.
            assertEquals(u32(frames[0], 8), u32(frames[1], 8));

            // The peer answers from another port: the engine counts it and sends there from then on.
            final int port = rtpPort(activity);
            // A frame from a second port, aimed at the app's RTP port.
            moved.send(new DatagramPacket(frames[0], 332, loopback, port));
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            // Blocks until the app sends to the new port, which shows that it follows the reply's
            // source.
            moved.receive(packet);
            await("the reply counted", () -> textOf(activity, "Protocol: RTP").contains("Rcvd: 1"));
            assertTrue(textOf(activity, "Protocol: RTP").contains("(127.0.0.1:" + moved.getLocalPort() + ")"));
        }
    }

    @Test
    public void echoCallSendsAndReceivesOverLoopback() throws Exception {
        final MainActivity activity = launch();
        tap(activity, "Start Echo Test Call");

        assertNotNull(text(activity, "Echo Test Call (Loopback)"));
        assertNotNull(text(activity, "Connected • Loopback Audio"));
        // In loopback the app receives its own packets, so the count rises without any peer.
        await("packets received", () -> received(activity) > 3);
        assertTrue(textOf(activity, "Protocol: RTP").contains("NAT Traversal: Loopback (127.0.0.1:" + rtpPort(activity) + ")"));
        // The microphone's short reads give the test tone, so the echoed speaker level is well
        // above zero.
        assertTrue(levels(activity)[1] > 0.3f);

        // Hanging up leaves none of the call's threads running to take the next call's packets.
        tap(activity, "HANG UP");
        // getAllStackTraces lists only live threads, so any still alive with the "Rtp" prefix
        // fails the test under its own name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getName().startsWith("Rtp"));
        }
    }

    @Test
    public void muteSendsSilenceAndSpeakerToggles() throws Exception {
        final MainActivity activity = launch();
        tap(activity, "Start Echo Test Call");
        // A mic level shows the tone being sent, and a speaker level shows it coming back.
        await("the tone", () -> levels(activity)[0] > 0.3f && levels(activity)[1] > 0.3f);

        tap(activity, "🎤 Mute");
        assertNotNull(text(activity, "🔇 Unmute"));
        // Muting sends silence, so the echoed speaker level drops to zero too.
        await("silence both ways", () -> levels(activity)[0] == 0f && levels(activity)[1] == 0f);
        tap(activity, "🔇 Unmute");
        await("the tone again", () -> levels(activity)[0] > 0.3f && levels(activity)[1] > 0.3f);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The first tap turns the speakerphone off and relabels the button; the second turns it on
        // again, with the mode kept as in-communication.
        tap(activity, "🔊 Speaker");
        assertNotNull(text(activity, "🔈 Earpiece"));
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        tap(activity, "🔈 Earpiece");
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void keypadEditsTheDialField() throws Exception {
        MainActivity activity = launch();
        tap(activity, "Keypad / P2P");
        // tap matches the whole label, so digit keys are named with their letters after a newline;
        // the sequence types "192.0:*#".
        for (String key : new String[]{"1", "9\nWXYZ", "2\nABC", ".", "0\n+", ":", "*", "#"}) {
            tap(activity, key);
        }
        assertEquals("192.0:*#", field(activity, true).getText().toString());
        // Backspace removes only the last character.
        tap(activity, "⌫");
        assertEquals("192.0:*", field(activity, true).getText().toString());
        tap(activity, "Clear");
        assertEquals("", field(activity, true).getText().toString());
    }

    @Test
    public void tabsShowOneViewAndRecentListsCallsNewestFirst() throws Exception {
        MainActivity activity = launch();
        tap(activity, "Recent");
        assertNotNull(text(activity, "No recent calls yet."));
        // A hidden tab's views are not shown, so text finds nothing on them.
        assertNull(text(activity, "Start Echo Test Call"));
        assertNull(text(activity, "⚡ Direct P2P"));

        tap(activity, textOf(activity, "Contacts ("));
        tap(activity, "Start Echo Test Call");
        tap(activity, "HANG UP");
        tap(activity, "Keypad / P2P");
        assertNull(text(activity, "Start Echo Test Call"));
        field(activity, true).setText("127.0.0.1:9");
        tap(activity, "⚡ Direct P2P");
        tap(activity, "HANG UP");

        tap(activity, "Recent");
        assertNull(text(activity, "⚡ Direct P2P"));
        List<String> calls = new ArrayList<>();
        for (String shown : shownTexts(activity)) {
            if (shown.startsWith("📞 ")) calls.add(shown);
        }
        // Exactly the two calls made, newest first: the direct call before the echo test.
        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("📞 Direct P2P: 127.0.0.1:9 • "));
        assertTrue(calls.get(1), calls.get(1).startsWith("📞 Echo Voice Test • "));
    }

    /**
     * Big-endian; masking each byte with 0xFF undoes sign extension, e.g. 0x12 and 0xFF give
     * 0x12FF, or 4863.
     */
    private static int u16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    /**
     * Returns a long, so values of 2^31 and above stay positive when subtracted.
     */
    private static long u32(byte[] b, int at) {
        return ((long) u16(b, at) << 16) | u16(b, at + 2);
    }
}
