/*
 * Drives several MainActivity instances through their views against a backend server on this
 * machine, checking the connection badge, the user directory, name changes, call signalling
 * (ringing, answer, decline, hang-up and refusals) and teardown. Socket events reach the views
 * only when the main looper runs, so each step waits with await rather than asserting at once. One
 * test swaps the JVM-wide default ProxySelector to make the server unreachable and restores it in
 * a finally block. Two tests reach into private fields by reflection to break the WebSocket the
 * way a failing network would.
 */
package com.ixledor.app_wssimplephoneapp1789903168737;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.WebSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 8 and 14 of JOBS.md, against the backend stand-in (stubs/) running on this machine. */
public class BackendJobsTest extends PhoneTestBase {

    @Test
    public void badgeShowsTheConnectionOfflineReconnectingAndRefreshed() throws Exception {
        ProxySelector original = ProxySelector.getDefault();
        // A one-element array, so the anonymous ProxySelector can read a flag that the test flips
        // later.
        final boolean[] serverUnreachable = {true};
        final int closedPort;
        // Port 0 lets the system pick a free port, and the try block closes the socket at once,
        // which leaves a port with nothing listening, so a connection through a proxy there is
        // refused.
        try (ServerSocket unused = new ServerSocket(0)) {
            closedPort = unused.getLocalPort();
        }
        // Until the test lets it through, the way to the server leads to a closed port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // While the flag is set, every URI, the server's WebSocket included, is routed
                // through an HTTP proxy on the closed port, so connecting fails; once the flag is
                // cleared, NO_PROXY connects directly.
                return Collections.singletonList(serverUnreachable[0]
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            final MainActivity activity = launch();
            // launch waits only for STUN discovery; the offline badge appears later, once the
            // socket's connect has failed.
            await("offline", () -> text(activity, "LIVE: Offline (P2P Ready)") != null);
            assertNotNull(text(activity, "Operating in Standalone P2P Mode (Server Offline)."));

            field(activity, false).setText("Offline Olga");
            tap(activity, "Save Name");
            assertEquals("Saved name: Offline Olga (Direct P2P Ready)", ShadowToast.getTextOfLatestToast());
            // With no server reached, the saved name is shown with the local id.
            assertTrue(textOf(activity, "You: ").startsWith("You: Offline Olga (ID: #local)"));

            // Cleared before the click, so the reconnect it starts goes directly to the server.
            serverUnreachable[0] = false;
            text(activity, "LIVE: Offline (P2P Ready)").performClick();
            // Runs one main-looper task at a time rather than idling the looper, so the
            // short-lived reconnecting label can be caught before the welcome turns the badge
            // online.
            while (text(activity, "voicehub.example: Refreshing...") != null) {
                ShadowLooper.runMainLooperOneTask();
            }
            assertNotNull(text(activity, "voicehub.example: Reconnecting..."));
            await("online", () -> text(activity, "voicehub.example: LIVE Online") != null);
            // The first snapshot after the welcome lists no one else, since this is the only user.
            await("the empty directory", () -> text(activity, "No other users online yet.") != null);

            // Tapping while online refreshes the watched rooms; the badge stays on its refreshing
            // label until the next snapshot reports ready.
            text(activity, "voicehub.example: LIVE Online").performClick();
            assertNotNull(text(activity, "voicehub.example: Refreshing..."));
            assertEquals("Refreshing server connection...", ShadowToast.getTextOfLatestToast());
            await("ready", () -> text(activity, "voicehub.example: LIVE Online") != null);
        } finally {
            // Restores the JVM-wide default, so that later tests are not routed to the closed
            // port.
            ProxySelector.setDefault(original);
        }
    }

    @Test
    public void registeredUsersSeeEachOtherAndSavedNames() throws Exception {
        final MainActivity alice = launch();
        final MainActivity bob = launch("Bob");
        final String aliceName = name(alice);
        // Waits for both the name and the count of one, so the directory holds the other user and
        // nothing else.
        await("Bob sees Alice", () -> text(bob, aliceName) != null && text(bob, "Contacts (1)") != null);

        // Group 1 is the id, group 2 the LAN endpoint and group 3 the NAT endpoint.
        Matcher you = Pattern.compile("\\(ID: #(\\w+)\\) • LAN: (\\S+) \\| NAT: (\\S+)").matcher(textOf(alice, "You: "));
        assertTrue(you.find());
        int port = rtpPort(alice);
        assertEquals("NAT: 127.0.0.1:" + port, "NAT: " + you.group(3));
        // The other user's card shows the same id and LAN endpoint, and the same NAT endpoint on a
        // second line.
        assertNotNull(text(bob, "ID: #" + you.group(1) + "\nLAN: " + you.group(2) + " • NAT: 127.0.0.1:" + port));
        assertNotNull(text(bob, "● Online (STUN Ready)"));
        List<String> shown = shownTexts(bob);
        int stun = shown.indexOf("Run STUN Discovery Test");
        int echo = shown.indexOf("Start Echo Test Call");
        int direct = shown.indexOf("Direct Local P2P");
        int users = shown.indexOf("REGISTERED LIVE USERS (STUN DISCOVERY)");
        // Checks the order of the view tree: the three buttons, then the section header, then the
        // user's name.
        assertTrue(stun < echo && echo < direct && direct < users && users < shown.indexOf(aliceName));

        field(alice, false).setText("Alice Renamed");
        tap(alice, "Save Name");
        // The rename must reach the other device through the server, with the old name gone.
        await("the new name", () -> text(bob, "Alice Renamed") != null && text(bob, aliceName) == null);
        // Renaming keeps the id that the server gave.
        assertTrue(textOf(alice, "You: ").startsWith("You: Alice Renamed (ID: #" + you.group(1) + ")"));

        // An empty name changes nothing.
        field(alice, false).setText("  ");
        tap(alice, "Save Name");
        assertTrue(textOf(alice, "You: ").startsWith("You: Alice Renamed "));
    }

    @Test
    public void answeredCallCarriesVoiceBothWaysUntilHangUp() throws Exception {
        final MainActivity alice = launch("Alice");
        final MainActivity bob = launch("Bob");
        final String aliceName = "Alice";
        final String bobName = "Bob";
        // Each side must list the other before a call button exists.
        await("each sees the other", () -> text(alice, bobName) != null && text(bob, aliceName) != null);

        callButtonOf(alice, bobName).performClick();
        await("ringing", () -> text(alice, "Ringing peer...") != null && text(bob, "ACCEPT") != null);
        assertNotNull(text(bob, "INCOMING RTP CALL (STUN)"));
        // The callee's incoming screen shows the caller's LAN endpoint, cut from the caller's own
        // line between "LAN: " and the next space, and its NAT endpoint on loopback.
        assertNotNull(text(bob, "LAN: " + textOf(alice, "You: ").split("LAN: ")[1].split(" ")[0]
                + "\nNAT: 127.0.0.1:" + rtpPort(alice)));

        tap(bob, "ACCEPT");
        // Counts above zero on both call screens prove RTP packets flowed in both directions.
        await("voice both ways", () -> text(alice, "Connected • Live Voice") != null && text(bob, "Connected • Live Voice") != null
                && received(alice) > 0 && received(bob) > 0);
        assertNull(text(bob, "ACCEPT"));
        await("the peer in call", () -> text(alice, "● In Call") != null);

        // A later snapshot, here of a third user joining, leaves the running call and its timer be.
        List<Chronometer> timers = new ArrayList<>();
        collect(alice.getWindow().getDecorView(), Chronometer.class, timers);
        // The timer's base is kept, and the clock moves on 5 s, so a restarted timer would get a
        // different base.
        long started = timers.get(0).getBase();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        launch("Carol");
        await("Carol seen", () -> text(alice, "Carol") != null);
        assertEquals(started, timers.get(0).getBase());

        tap(bob, "HANG UP");
        assertNull(text(bob, "HANG UP"));
        await("the end at the peer", () -> text(alice, "HANG UP") == null);
        assertTrue(ShadowToast.showedToast("Call ended by peer"));

        // Once the connection breaks, Bob's card still dials Bob, at his LAN endpoint.
        Object client = fieldOf(((ViewGroup) alice.findViewById(android.R.id.content)).getChildAt(0), "backendClient");
        ((WebSocket) fieldOf(client, "socket")).cancel();
        await("offline", () -> text(alice, "LIVE: Offline (P2P Ready)") != null);
        callButtonOf(alice, bobName).performClick();
        // Offline, the call falls back to a direct P2P call to the callee's LAN endpoint.
        assertNotNull(text(alice, "Direct P2P (" + textOf(bob, "You: ").split("LAN: ")[1].split(" ")[0] + ")"));
    }

    @Test
    public void declinedCallEndsTheCallersRinging() throws Exception {
        final MainActivity alice = launch("Alice");
        final MainActivity bob = launch("Bob");
        final String bobName = "Bob";
        await("Alice sees Bob", () -> text(alice, bobName) != null);

        tap(alice, "Keypad / P2P");
        field(alice, true).setText(bobName);
        tap(alice, "📞 Call");
        await("ringing", () -> text(alice, "Ringing peer...") != null && text(bob, "DECLINE") != null);
        tap(bob, "DECLINE");
        assertNull(text(bob, "DECLINE"));
        await("the caller's screen closed", () -> text(alice, "HANG UP") == null);
        assertTrue(ShadowToast.showedToast("Call ended by peer"));
    }

    @Test
    public void failedCallRequestAndFailedAnswerSayWhy() throws Exception {
        final MainActivity alice = launch("Alice");
        final MainActivity bob = launch("Bob");
        final String bobName = "Bob";
        await("Alice sees Bob", () -> text(alice, bobName) != null);

        tap(alice, "Keypad / P2P");
        // A name that no user has, so the server refuses the call request.
        field(alice, true).setText("Nobody");
        tap(alice, "📞 Call");
        await("the failure", () -> text(alice, "HANG UP") == null);
        // The toast carries the server's error text.
        assertEquals("Call request failed: no such user: Nobody", ShadowToast.getTextOfLatestToast());

        // The caller hangs up while it rings; the callee's answer then comes too late.
        tap(alice, textOf(alice, "Contacts ("));
        callButtonOf(alice, bobName).performClick();
        await("ringing", () -> text(alice, "Ringing peer...") != null && text(bob, "ACCEPT") != null);
        tap(alice, "HANG UP");
        // Gives the hang-up time to reach the server before the answer is sent.
        Thread.sleep(500);
        tap(bob, "ACCEPT");
        await("the failed answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Answer failed: "));
        // The server refuses an answer to a call that is no longer ringing, and its reason is
        // shown.
        assertEquals("Answer failed: call is ended, not ringing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingClosesTheSocketAndTheServerConnection() throws Exception {
        final MainActivity alice = launch("Alice");
        final MainActivity bob = launch("Bob");
        final String aliceName = "Alice";
        await("Bob sees Alice", () -> text(bob, aliceName) != null && text(alice, "LIVE Online") != null);
        int port = rtpPort(alice);

        destroy(alice);
        // Binding the RTP port succeeds only if the destroyed activity released it; otherwise it
        // throws and the test fails.
        new DatagramSocket(port).close();
        // The server drops the user from the other device's directory once its socket has closed.
        await("Alice gone", () -> text(bob, aliceName) == null);
    }

    /** Launches MainActivity under a name of its own, saved as a user would. */
    private MainActivity launch(String name) throws Exception {
        MainActivity activity = launch();
        field(activity, false).setText(name);
        // Saving goes through the button, as a user would, not just by setting the field.
        tap(activity, "Save Name");
        return activity;
    }

    private static String name(MainActivity activity) {
        return field(activity, false).getText().toString();
    }

    /** A private field, read to break the connection as a failing network would. */
    private static Object fieldOf(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The "Call" button on the directory card of the named user. */
    private static TextView callButtonOf(MainActivity activity, String name) {
        // The name's grandparent view is the card, and the card's last child is taken as the call
        // button, so this depends on the card's layout.
        ViewGroup card = (ViewGroup) text(activity, name).getParent().getParent();
        return (TextView) card.getChildAt(card.getChildCount() - 1);
    }
}
