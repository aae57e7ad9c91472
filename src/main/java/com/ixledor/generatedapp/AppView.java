/*
 * Builds a whole voice-calling screen in code and runs calls along three paths: calls signalled
 * through the backend, direct calls to a typed IP:port, and a loopback echo test. The constructor
 * finds the local address, opens the audio engine, builds every view, connects the backend and
 * starts STUN discovery on the engine's own socket. Backend connection and snapshot events are
 * posted to the main-thread handler. Each snapshot rebuilds the contact directory and is then
 * scanned by evaluateCalls, which shows the ringing modal, the call overlay and the audio. Shared
 * fields such as isInCall, isEchoCall, currentCallId and voiceCallId tie the snapshot logic, the
 * buttons and endCurrentCall together.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixledor.multiplayer.AppBackendClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Root FrameLayout with three children added in this order: mainContentLayout, inCallOverlay and
 * incomingCallOverlay. A FrameLayout draws later children on top, so the incoming-call modal
 * covers the call overlay, and both cover the tabs when visible.
 */
public class AppView extends FrameLayout {
    private final Context context;
    /**
     * Bound to the main looper; every backend listener callback below posts through it, so views
     * and call fields are only touched from the UI thread on that path.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Backend & P2P Client State
    private AppBackendClient backendClient;
    /**
     * Set true only by a "connected" or "ready" state. Reconnecting, disconnected, closed,
     * listener errors and a failed setup clear it. It decides whether a call goes through the
     * server or starts directly.
     */
    private boolean isBackendConnected = false;
    /**
     * Filled from backendClient.getPlayerId() on connection and again on every snapshot. It is
     * compared with directory keys and with each call's callerId and calleeId, so call matching
     * needs it set before the snapshot is read.
     */
    private String myId = "";
    /**
     * Math.random() is in [0, 1), so the suffix is an int from 100 to 999; for example 0.5 gives
     * 0.5 * 900 + 100 = 550, so the name is "User-550".
     */
    private String myName = "User-" + (int) (Math.random() * 900 + 100);
    /**
     * Replaced in the constructor by the detected address; this literal only holds until then.
     */
    private String localIp = "127.0.0.1";
    private int localPort = 50004;
    /**
     * Public endpoint starts equal to the local one and is overwritten by each STUN result; it is
     * what registration and outgoing calls send as the public address.
     */
    private String publicIp = "127.0.0.1";
    private int publicPort = 50004;
    private String stunServer = "stun.l.google.com:19302";
    private String natType = "RFC 5389 NAT Mapped";
    /**
     * Zero until discovery returns; updateStunCardDetails shows "Local" instead of a millisecond
     * figure while it is zero.
     */
    private long stunRttMs = 0;
    private boolean isStunDiscovered = false;
    /**
     * Set only when a register_user action succeeds. Once true, a STUN result triggers
     * re-registration, while a later connection no longer does.
     */
    private boolean isRegistered = false;

    // Call State
    private boolean isInCall = false;
    /**
     * Marks the loopback test so that server "ended" or "rejected" records never close it in
     * evaluateCalls.
     */
    private boolean isEchoCall = false;
    /**
     * Server id of the tracked call. It is null for echo and direct calls and while an outgoing
     * call waits for its first snapshot. endCurrentCall sends end_call only when it is non-null.
     */
    private String currentCallId = null;
    /**
     * The server call whose voice is running, so that its later snapshots do not start it again.
     */
    private String voiceCallId = null;
    /**
     * Peer endpoint fields, filled from the connected call record in evaluateCalls, or from the
     * tapped card in initiateCall before the server answers.
     */
    private String currentPeerName = "";
    private String currentPeerIp = "";
    private int currentPeerPort = 0;
    private String currentPeerPublicIp = "";
    private int currentPeerPublicPort = 0;

    // UI Components
    private LinearLayout mainContentLayout;
    private TextView titleView;
    private TextView serverStatusBadge;
    private TextView stunStatusBadge;
    private TextView myInfoText;
    private TextView stunCardDetails;
    private EditText nameEditText;
    private Button registerBtn;
    private Button runStunTestBtn;

    // Tabs
    private Button tabDirectoryBtn;
    private Button tabDialerBtn;
    private Button tabRecentBtn;
    private int currentTab = 0; // 0 = Directory, 1 = Dialer, 2 = Recent

    // Views
    private ScrollView directoryScrollView;
    private LinearLayout directoryContainer;
    private LinearLayout dialerLayout;
    private LinearLayout recentCallsLayout;

    // In-Call UI
    private FrameLayout inCallOverlay;
    private TextView inCallPeerName;
    private TextView inCallStatusText;
    private TextView inCallProtocolInfo;
    private Chronometer inCallChronometer;
    private Button muteBtn;
    private Button speakerBtn;
    private Button endCallBtn;
    private AudioVisualizerView audioVisualizer;
    /**
     * Target text for the keypad; the keys append to it and the two call buttons read and trim it.
     */
    private EditText dialDisplay;

    // Incoming Call Modal
    private FrameLayout incomingCallOverlay;
    private TextView incomingCallerText;
    private TextView incomingEndpointText;
    private Button acceptCallBtn;
    private Button declineCallBtn;
    /**
     * Non-null only while the incoming-call modal is shown; answer and decline both require it,
     * and dismissIncomingCallModal resets it to null.
     */
    private String pendingIncomingCallId = null;
    private String pendingCallerPublicIp = "";
    private int pendingCallerPublicPort = 0;
    private String pendingCallerLanIp = "";
    private int pendingCallerLanPort = 0;

    // Engine
    private RtpAudioEngine audioEngine;
    /**
     * Newest entry first, kept only in memory for the life of this view.
     */
    private final List<String> recentCalls = new ArrayList<>();

    /**
     * The order of steps matters: buildUI must run before initBackend and runStunDiscovery,
     * because both write to header badges it creates. initAudioEngine must run before
     * runStunDiscovery, which reads the engine's socket.
     */
    public AppView(Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.parseColor("#0F172A"));

        // Detect primary local IP before binding sockets
        localIp = RtpAudioEngine.getLocalIpAddress();
        // Until STUN answers, the public endpoint mirrors the LAN one, so the header and any early
        // registration carry a usable address.
        publicIp = localIp;

        initAudioEngine();
        buildUI();
        initBackend();
        runStunDiscovery(false);
    }

    /**
     * Creates the engine whose socket carries both RTP audio and STUN requests. Its listener feeds
     * level meters and stats into the in-call overlay; engine errors are dropped.
     */
    private void initAudioEngine() {
        audioEngine = new RtpAudioEngine(context, new RtpAudioEngine.AudioListener() {
            @Override
            public void onLevels(final float micLevel, final float spkLevel) {
                // The engine exists before buildUI creates the visualizer, so a level callback
                // arriving that early must not touch a null view.
                if (audioVisualizer != null) {
                    audioVisualizer.setLevels(micLevel, spkLevel);
                }
            }

            @Override
            public void onStats(final long sent, final long received, final String info) {
                // Stats that arrive after hang-up are ignored, so the protocol text is not
                // overwritten once isInCall is false.
                if (inCallProtocolInfo != null && isInCall) {
                    inCallProtocolInfo.setText("Protocol: RTP (RFC 3550) over UDP\n" + info);
                }
            }

            @Override
            public void onError(final String message) {
                // Errors are ignored
            }
        });
        // Local port comes from the engine's bound socket. Because discovery uses the same socket,
        // the public mapping STUN reports is the one the RTP audio will use.
        localPort = audioEngine.getLocalPort();
        publicPort = localPort; // Initialize placeholder
    }

    /**
     * Marks the STUN badge as resolving and disables the test button so a second run is not
     * started on top. It then runs discovery on the audio socket. On completion it copies the
     * result into the endpoint fields, restores the button and refreshes both info texts. It
     * re-registers when already registered and connected, and shows a toast only for a
     * user-started run.
     */
    private void runStunDiscovery(final boolean triggeredByUser) {
        if (stunStatusBadge != null) {
            stunStatusBadge.setText("STUN: Resolving...");
            stunStatusBadge.setTextColor(Color.parseColor("#FBBF24"));
        }
        // runStunTestBtn only exists after a snapshot has built the STUN card, so the run started
        // from the constructor finds it null.
        if (runStunTestBtn != null) {
            runStunTestBtn.setText("Discovering Public NAT...");
            runStunTestBtn.setEnabled(false);
        }

        StunClient.discover(audioEngine.getSocket(), new StunClient.StunCallback() {
            @Override
            public void onComplete(final StunClient.StunResult result) {
                isStunDiscovered = true;
                publicIp = result.publicIp;
                publicPort = result.publicPort;
                stunServer = result.serverUsed;
                natType = result.natType;
                stunRttMs = result.rttMs;

                if (stunStatusBadge != null) {
                    stunStatusBadge.setText("STUN: " + publicIp + ":" + publicPort);
                    stunStatusBadge.setTextColor(Color.parseColor("#38BDF8"));
                }
                if (runStunTestBtn != null) {
                    runStunTestBtn.setText("Run STUN Discovery Test");
                    runStunTestBtn.setEnabled(true);
                }
                updateMyInfoDisplay();
                updateStunCardDetails();

                // Re-register with the server to update public endpoint
                if (isRegistered && backendClient != null && isBackendConnected) {
                    registerUser();
                }

                // The automatic run at startup passes false, so only a tap on the card's button
                // reports the result in a toast.
                if (triggeredByUser) {
                    Toast.makeText(context, "STUN Resolved: " + publicIp + ":" + publicPort + " (" + stunRttMs + "ms)", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * stunCardDetails is created with each directory rebuild, so this is a no-op before the first
     * snapshot. For example, a 42 ms round trip prints "(42ms)", while a zero value prints
     * "(Local)".
     */
    private void updateStunCardDetails() {
        if (stunCardDetails != null) {
            String details = "Public NAT Endpoint: " + publicIp + ":" + publicPort + "\n" +
                             "Local LAN Endpoint: " + localIp + ":" + localPort + "\n" +
                             "STUN Server: " + stunServer + " (" + (stunRttMs > 0 ? stunRttMs + "ms" : "Local") + ")\n" +
                             "NAT Traversal: UDP Hole-Punching Ready (RFC 5389 / RFC 3550)";
            stunCardDetails.setText(details);
        }
    }

    /**
     * Builds the client from app assets with a listener whose three callbacks all hop onto the
     * main handler. It then connects under myName and watches "main", the same key every action in
     * this view targets. If fromAssets throws, backendClient stays null, so tapping the server
     * badge calls this method again.
     */
    private void initBackend() {
        serverStatusBadge.setText("voicehub.example: Connecting...");
        serverStatusBadge.setTextColor(Color.parseColor("#FBBF24"));

        try {
            backendClient = AppBackendClient.fromAssets(context, new AppBackendClient.Listener() {
                @Override
                public void onConnection(final String state) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // State names are compared case-insensitively; both "connected" and
                            // "ready" count as online and pull the current player id before
                            // anything is shown.
                            if ("connected".equalsIgnoreCase(state) || "ready".equalsIgnoreCase(state)) {
                                isBackendConnected = true;
                                serverStatusBadge.setText("voicehub.example: LIVE Online");
                                serverStatusBadge.setTextColor(Color.parseColor("#34D399"));
                                myId = backendClient.getPlayerId();
                                updateMyInfoDisplay();
                                // Registers on the first successful connection; since isRegistered
                                // only turns true on success, a failed registration is retried on
                                // the next connected state.
                                if (!isRegistered) {
                                    registerUser();
                                }
                            } else if ("reconnecting".equalsIgnoreCase(state)) {
                                isBackendConnected = false;
                                serverStatusBadge.setText("voicehub.example: Reconnecting...");
                                serverStatusBadge.setTextColor(Color.parseColor("#FBBF24"));
                            } else if ("disconnected".equalsIgnoreCase(state) || "closed".equalsIgnoreCase(state)) {
                                isBackendConnected = false;
                                serverStatusBadge.setText("LIVE: Offline (P2P Ready)");
                                serverStatusBadge.setTextColor(Color.parseColor("#94A3B8"));
                            } else {
                                serverStatusBadge.setText("voicehub.example: " + state);
                                serverStatusBadge.setTextColor(Color.parseColor("#FBBF24"));
                            }
                        }
                    });
                }

                @Override
                public void onSnapshot(final JSONObject snapshot) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleSnapshot(snapshot);
                        }
                    });
                }

                @Override
                public void onError(final String message) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A listener error marks the backend offline, so new calls fall back
                            // to direct P2P until a connected state arrives.
                            isBackendConnected = false;
                            serverStatusBadge.setText("LIVE: Offline (P2P Ready)");
                            serverStatusBadge.setTextColor(Color.parseColor("#94A3B8"));
                        }
                    });
                }
            });
            backendClient.connect(myName);
            backendClient.watch("main", null);
        } catch (Exception ignored) {
            // Silently fallback to P2P / Offline
            isBackendConnected = false;
            serverStatusBadge.setText("LIVE: Offline (P2P Ready)");
            serverStatusBadge.setTextColor(Color.parseColor("#94A3B8"));
        }
    }

    /**
     * Sends a register_user action carrying the name, both endpoints, the STUN server and the NAT
     * type. Success sets isRegistered and refreshes the header. Errors leave isRegistered false,
     * so the next connection retries. It is called again after a name change or a new STUN result
     * so peers see current values.
     */
    private void registerUser() {
        if (backendClient == null) return;
        try {
            JSONObject action = new JSONObject();
            action.put("type", "register_user");
            action.put("name", myName);
            action.put("ip", localIp);
            action.put("port", localPort);
            action.put("publicIp", publicIp);
            action.put("publicPort", publicPort);
            action.put("stunServer", stunServer);
            action.put("natType", natType);

            backendClient.action("main", null, action, null, new AppBackendClient.Callback() {
                @Override
                public void onSuccess(JSONObject payload) {
                    isRegistered = true;
                    updateMyInfoDisplay();
                }

                @Override
                public void onError(String message) {
                    // Silently handle registration errors
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the first six characters of the id, the whole id if shorter, or "local" if empty or
     * null. For example "abcdef123" shows "#abcdef", while "abc" shows "#abc".
     */
    private void updateMyInfoDisplay() {
        String displayId = myId != null && myId.length() >= 6 ? myId.substring(0, 6) : (myId != null && !myId.isEmpty() ? myId : "local");
        String info = "You: " + myName + " (ID: #" + displayId + ") • LAN: " + localIp + ":" + localPort + " | NAT: " + publicIp + ":" + publicPort;
        myInfoText.setText(info);
    }

    /**
     * The player id is refreshed before anything else because both the directory's self-skip and
     * evaluateCalls compare against it. The directory is rebuilt first and the calls are evaluated
     * second; a snapshot without a "state" object is ignored.
     */
    private void handleSnapshot(JSONObject snapshot) {
        JSONObject state = snapshot.optJSONObject("state");
        if (state == null) return;

        myId = backendClient.getPlayerId();
        updateMyInfoDisplay();

        // 1. Update Directory
        JSONObject users = state.optJSONObject("users");
        updateDirectoryList(users);

        // 2. Handle Call Events
        JSONObject calls = state.optJSONObject("calls");
        evaluateCalls(calls);
    }

    /**
     * Clears and rebuilds every card on each snapshot, including the STUN card. Because of this,
     * stunCardDetails and runStunTestBtn always point at the newest card's views.
     */
    private void updateDirectoryList(JSONObject users) {
        directoryContainer.removeAllViews();

        // Add STUN & NAT Discovery Card at the top
        View stunCard = createStunCard();
        directoryContainer.addView(stunCard);

        // Add Echo/Loopback Test Connection Card
        View echoCard = createEchoTestCard();
        directoryContainer.addView(echoCard);

        // Add Direct Peer-to-Peer Calling Shortcut Card
        View directP2pCard = createDirectP2pCard();
        directoryContainer.addView(directP2pCard);

        TextView dirTitle = new TextView(context);
        dirTitle.setText("REGISTERED LIVE USERS (STUN DISCOVERY)");
        dirTitle.setTextColor(Color.parseColor("#94A3B8"));
        dirTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        dirTitle.setPadding(dp(4), dp(12), dp(4), dp(6));
        directoryContainer.addView(dirTitle);

        // Counts every key except the device's own. The increment comes before the object check,
        // so an entry whose value is not a JSON object still counts toward the tab label but gets
        // no card.
        int count = 0;
        if (users != null) {
            Iterator<String> keys = users.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals(myId)) continue; // Skip self
                count++;
                JSONObject u = users.optJSONObject(key);
                if (u != null) {
                    View card = createUserCard(u);
                    directoryContainer.addView(card);
                }
            }
        }

        // The empty-state hint depends on the connection: online it points to the keypad and the
        // echo test, offline it describes the standalone mode.
        if (count == 0) {
            TextView empty = new TextView(context);
            if (isBackendConnected) {
                empty.setText("No other users online yet.\n• Dial direct IP:Port in Keypad to call directly.\n• Or tap 'Start Echo Test Call' to test audio.");
            } else {
                empty.setText("Operating in Standalone P2P Mode (Server Offline).\n• Enter peer IP:Port in Keypad to call directly.\n• Echo Voice Test is fully functional offline.");
            }
            empty.setTextColor(Color.parseColor("#64748B"));
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(16), dp(20), dp(16), dp(20));
            directoryContainer.addView(empty);
        }

        // For example, a snapshot with three users including this device gives "Contacts (2)".
        tabDirectoryBtn.setText("Contacts (" + count + ")");
    }

    /**
     * Card with two shortcuts: one switches to the keypad tab, and the other dials this device's
     * own LAN endpoint directly through startDirectP2pCall.
     */
    private View createDirectP2pCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBg(Color.parseColor("#1E293B"), Color.parseColor("#818CF8"), 2));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height of the content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dp(10));
        card.setLayoutParams(lp);

        TextView title = new TextView(context);
        title.setText("⚡ Direct P2P Calling (Serverless)");
        title.setTextColor(Color.parseColor("#A5B4FC"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);

        TextView desc = new TextView(context);
        desc.setText("Direct peer-to-peer voice over Wi-Fi, LAN, or public IP without server signaling. Works 100% offline.");
        desc.setTextColor(Color.parseColor("#CBD5E1"));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        desc.setPadding(0, dp(4), 0, dp(10));
        card.addView(desc);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        Button keypadBtn = new Button(context);
        keypadBtn.setText("Open Keypad");
        keypadBtn.setTextColor(Color.WHITE);
        keypadBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        keypadBtn.setBackground(createButtonBg(Color.parseColor("#6366F1"), Color.parseColor("#4F46E5")));
        keypadBtn.setPadding(dp(14), dp(8), dp(14), dp(8));
        keypadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1);
            }
        });
        row.addView(keypadBtn);

        Button localP2pBtn = new Button(context);
        localP2pBtn.setText("Direct Local P2P");
        localP2pBtn.setTextColor(Color.WHITE);
        localP2pBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        localP2pBtn.setBackground(createButtonBg(Color.parseColor("#334155"), Color.parseColor("#475569")));
        localP2pBtn.setPadding(dp(14), dp(8), dp(14), dp(8));
        LinearLayout.LayoutParams lpLocal = new LinearLayout.LayoutParams(-2, -2);
        lpLocal.setMargins(dp(10), 0, 0, 0);
        localP2pBtn.setLayoutParams(lpLocal);
        localP2pBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials localIp:localPort, the engine's own socket, so the audio goes out and
                // comes back on this device without the server.
                startDirectP2pCall(localIp + ":" + localPort);
            }
        });
        row.addView(localP2pBtn);

        card.addView(row);
        return card;
    }

    /**
     * Builds the STUN card and reassigns the stunCardDetails and runStunTestBtn fields to its new
     * views. The details are filled immediately, so a rebuilt card shows the latest discovery
     * result.
     */
    private View createStunCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBg(Color.parseColor("#1E293B"), Color.parseColor("#38BDF8"), 2));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dp(10));
        card.setLayoutParams(lp);

        TextView title = new TextView(context);
        title.setText("🌐 STUN & UDP Hole-Punching (RFC 5389)");
        title.setTextColor(Color.parseColor("#38BDF8"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);

        // Must be assigned before updateStunCardDetails, which writes to whatever view the field
        // holds and skips when it is null.
        stunCardDetails = new TextView(context);
        updateStunCardDetails();
        stunCardDetails.setTextColor(Color.parseColor("#CBD5E1"));
        stunCardDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        stunCardDetails.setPadding(0, dp(6), 0, dp(10));
        card.addView(stunCardDetails);

        runStunTestBtn = new Button(context);
        runStunTestBtn.setText("Run STUN Discovery Test");
        runStunTestBtn.setTextColor(Color.WHITE);
        runStunTestBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        runStunTestBtn.setBackground(createButtonBg(Color.parseColor("#0284C7"), Color.parseColor("#0369A1")));
        runStunTestBtn.setPadding(dp(16), dp(8), dp(16), dp(8));
        runStunTestBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runStunDiscovery(true);
            }
        });
        card.addView(runStunTestBtn);

        return card;
    }

    private View createEchoTestCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBg(Color.parseColor("#1E293B"), Color.parseColor("#10B981"), 2));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dp(10));
        card.setLayoutParams(lp);

        TextView title = new TextView(context);
        title.setText("🎙️ Echo / Loopback Voice Test");
        title.setTextColor(Color.parseColor("#34D399"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);

        TextView desc = new TextView(context);
        desc.setText("Test microphone capture, RTP packetization, UDP socket transmission, and speaker playback immediately.");
        desc.setTextColor(Color.parseColor("#94A3B8"));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        desc.setPadding(0, dp(4), 0, dp(10));
        card.addView(desc);

        Button startEchoBtn = new Button(context);
        startEchoBtn.setText("Start Echo Test Call");
        startEchoBtn.setTextColor(Color.WHITE);
        startEchoBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        startEchoBtn.setBackground(createButtonBg(Color.parseColor("#059669"), Color.parseColor("#047857")));
        startEchoBtn.setPadding(dp(16), dp(8), dp(16), dp(8));
        startEchoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startEchoCall();
            }
        });
        card.addView(startEchoBtn);

        return card;
    }

    private View createUserCard(final JSONObject u) {
        final String targetId = u.optString("id");
        final String targetName = u.optString("name", "User");
        final String status = u.optString("status", "available");
        final String targetIp = u.optString("ip", "127.0.0.1");
        final int targetPort = u.optInt("port", 50004);
        final String targetPublicIp = u.optString("publicIp", targetIp);
        final int targetPublicPort = u.optInt("publicPort", targetPort);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(createCardBg(Color.parseColor("#1E293B"), Color.parseColor("#334155"), 1));
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dp(8));
        card.setLayoutParams(lp);

        // Avatar
        TextView avatar = new TextView(context);
        // First letter of the name in upper case, or "U" when the name is empty.
        avatar.setText(targetName.length() > 0 ? targetName.substring(0, 1).toUpperCase() : "U");
        avatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        avatar.setTextColor(Color.WHITE);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(createCircleBg(Color.parseColor("#3B82F6")));
        LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams(dp(44), dp(44));
        avLp.setMargins(0, 0, dp(12), 0);
        avatar.setLayoutParams(avLp);
        card.addView(avatar);

        // Details
        LinearLayout details = new LinearLayout(context);
        details.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the details column take all space left between the avatar
        // and the Call button.
        details.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));

        TextView nameView = new TextView(context);
        nameView.setText(targetName);
        nameView.setTextColor(Color.WHITE);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        nameView.setTypeface(null, Typeface.BOLD);
        details.addView(nameView);

        TextView endpointView = new TextView(context);
        // Ids shorter than six characters are shown whole, matching the header's rule.
        String shortTargetId = targetId.length() >= 6 ? targetId.substring(0, 6) : targetId;
        String detailStr = "ID: #" + shortTargetId + "\nLAN: " + targetIp + ":" + targetPort + " • NAT: " + targetPublicIp + ":" + targetPublicPort;
        endpointView.setText(detailStr);
        endpointView.setTextColor(Color.parseColor("#94A3B8"));
        endpointView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        details.addView(endpointView);

        TextView statusView = new TextView(context);
        // Any status other than "available", compared case-insensitively, is shown as in a call.
        boolean available = "available".equalsIgnoreCase(status);
        statusView.setText(available ? "● Online (STUN Ready)" : "● In Call");
        statusView.setTextColor(available ? Color.parseColor("#34D399") : Color.parseColor("#FBBF24"));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        statusView.setPadding(0, dp(2), 0, 0);
        details.addView(statusView);

        card.addView(details);

        // Call Button
        Button callBtn = new Button(context);
        callBtn.setText("Call");
        callBtn.setTextColor(Color.WHITE);
        callBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        callBtn.setBackground(createButtonBg(Color.parseColor("#10B981"), Color.parseColor("#059669")));
        callBtn.setPadding(dp(16), dp(8), dp(16), dp(8));
        callBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the record's id; initiateCall treats an id containing '.' or ':' as an
                // address and dials it directly.
                initiateCall(targetId, targetName, targetIp, targetPort, targetPublicIp, targetPublicPort);
            }
        });
        card.addView(callBtn);

        return card;
    }

    /**
     * Looks through the calls in the server snapshot for one involving this device. Checks are
     * done in order for each call. An incoming ringing call returns at once, so the modal takes
     * priority over every other call. A connected call breaks out of the loop once its voice call
     * is running, so only one connected call is ever acted on.
     */
    private void evaluateCalls(JSONObject calls) {
        if (calls == null) return;
        Iterator<String> keys = calls.keys();
        while (keys.hasNext()) {
            String callId = keys.next();
            JSONObject c = calls.optJSONObject(callId);
            if (c == null) continue;

            String callerId = c.optString("callerId");
            String calleeId = c.optString("calleeId");
            String cstatus = c.optString("status");

            // 1. Incoming call ringing for you
            if (calleeId.equals(myId) && "ringing".equals(cstatus)) {
                // The caller's public endpoint falls back to its LAN values when absent. This
                // branch also runs while another call is active, and each snapshot of the ringing
                // call shows the modal again with the same values.
                showIncomingCallModal(
                    callId, 
                    c.optString("callerName"), 
                    c.optString("callerIp"), 
                    c.optInt("callerPort"),
                    c.optString("callerPublicIp", c.optString("callerIp")),
                    c.optInt("callerPublicPort", c.optInt("callerPort"))
                );
                return;
            }

            // 2. Outgoing call ringing / status update
            if (callerId.equals(myId) && "ringing".equals(cstatus) && !isInCall) {
                // isInCall stays false while ringing, so every snapshot of the ringing call passes
                // here again. Each pass refreshes the overlay and resets the timer base.
                currentCallId = callId;
                currentPeerName = c.optString("calleeName");
                showActiveCallScreen(currentPeerName, "Ringing peer...", "Waiting for answer via server signaling", false);
            }

            // 3. Call connected / answered
            if ((callerId.equals(myId) || calleeId.equals(myId)) && "connected".equals(cstatus)) {
                // A connected call is taken up either when no call is active or when it is the
                // call already being tracked; once its voice runs, later snapshots leave it be. A
                // second connected call that arrives during an active call is ignored.
                if (!isInCall || callId.equals(currentCallId)) {
                    currentCallId = callId;
                    // Picks the other side's fields: as caller the peer is the callee, and as
                    // callee the peer is the caller. Each public value falls back to the peer's
                    // LAN value.
                    boolean isCaller = callerId.equals(myId);
                    currentPeerName = isCaller ? c.optString("calleeName") : c.optString("callerName");
                    currentPeerIp = isCaller ? c.optString("calleeIp") : c.optString("callerIp");
                    currentPeerPort = isCaller ? c.optInt("calleePort") : c.optInt("callerPort");
                    currentPeerPublicIp = isCaller ? c.optString("calleePublicIp", currentPeerIp) : c.optString("callerPublicIp", currentPeerIp);
                    currentPeerPublicPort = isCaller ? c.optInt("calleePublicPort", currentPeerPort) : c.optInt("callerPublicPort", currentPeerPort);

                    // Hides the modal in case it is still up for this call, such as when it was
                    // answered from this device.
                    dismissIncomingCallModal();
                    // Repeated connected snapshots only refresh the peer fields; voiceCallId makes
                    // the audio start once per server call.
                    if (!callId.equals(voiceCallId)) {
                        voiceCallId = callId;
                        startConnectedVoiceCall(currentPeerName, currentPeerIp, currentPeerPort, currentPeerPublicIp, currentPeerPublicPort);
                    }
                    break;
                }
            }

            // 4. Call ended / rejected
            if ((callerId.equals(myId) || calleeId.equals(myId)) && ("ended".equals(cstatus) || "rejected".equals(cstatus))) {
                // Ends the call only if it is the call being tracked and it is a real call. Echo
                // calls and direct P2P calls have no server record, so they are never ended here.
                // A ringing call that is declined or ended before it connects ends here too.
                if (callId.equals(currentCallId) && !isEchoCall) {
                    // Also reached when the peer declines a call this device is ringing, since
                    // both outcomes arrive as a status on the tracked id.
                    Toast.makeText(context, "Call ended by peer", Toast.LENGTH_SHORT).show();
                    endCurrentCall(false);
                }
            }
        }
    }

    /**
     * Dials a user through the server unless the backend is offline or the target id looks like an
     * address. The server path records the peer endpoints and shows the overlay with isInCall
     * still false, so the ringing branch in evaluateCalls can adopt the call id. It then sends
     * call_user with this device's endpoints.
     */
    private void initiateCall(String targetId, String targetName, String targetIp, int targetPort, String targetPublicIp, int targetPublicPort) {
        // If server is disconnected or it's a standalone local P2P call, start direct call immediately
        // An address is dialled as it is; a user's card is dialled at the user's LAN endpoint.
        boolean isAddress = targetId.contains(".") || targetId.contains(":");
        if (!isBackendConnected || isAddress) {
            startDirectP2pCall(isAddress ? targetId : targetIp + ":" + targetPort);
            return;
        }

        if (backendClient == null) return;
        currentCallId = null; // Set once a snapshot reports the call
        currentPeerName = targetName;
        currentPeerIp = targetIp;
        currentPeerPort = targetPort;
        currentPeerPublicIp = targetPublicIp;
        currentPeerPublicPort = targetPublicPort;

        showActiveCallScreen(targetName, "Negotiating Call...", "STUN & Server signaling in progress", false);

        try {
            JSONObject action = new JSONObject();
            action.put("type", "call_user");
            action.put("calleeId", targetId);
            action.put("calleeName", targetName);
            action.put("callerIp", localIp);
            action.put("callerPort", localPort);
            action.put("callerPublicIp", publicIp);
            action.put("callerPublicPort", publicPort);

            backendClient.action("main", null, action, null, new AppBackendClient.Callback() {
                @Override
                public void onSuccess(JSONObject payload) {
                    // The recent entry is added only after the server accepts the request and uses
                    // currentPeerName as it stands when the callback runs.
                    addRecentCall("Outgoing: " + currentPeerName);
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(context, "Call request failed: " + message, Toast.LENGTH_SHORT).show();
                    // Closes the overlay without signalling; no call id exists yet, so there is
                    // nothing to end on the server.
                    endCurrentCall(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startDirectP2pCall(String targetAddress) {
        if (TextUtils.isEmpty(targetAddress)) {
            Toast.makeText(context, "Please enter an IP:Port (e.g. 192.168.1.5:50004)", Toast.LENGTH_SHORT).show();
            return;
        }

        String ip = targetAddress.trim();
        int port = 50004;
        if (ip.contains(":")) {
            String[] parts = ip.split(":");
            ip = parts[0].trim();
            if (parts.length > 1) {
                try {
                    port = Integer.parseInt(parts[1].trim());
                } catch (Exception ignored) {
                }
            }
        }

        // A direct call has no server record, so currentCallId is null: hang-up sends no end_call
        // and server "ended" records can never match it.
        isInCall = true;
        isEchoCall = false;
        currentCallId = null;
        currentPeerName = "Direct P2P (" + ip + ":" + port + ")";

        showActiveCallScreen(currentPeerName, "Connected • Direct P2P Voice", "Direct UDP Endpoint: " + ip + ":" + port + "\nStandalone P2P / NAT Traversal Active", false);
        // showActiveCallScreen only sets the timer base; the timer starts counting here.
        inCallChronometer.setBase(SystemClock.elapsedRealtime());
        inCallChronometer.start();
        // The typed address is passed as both the LAN and the public endpoint, since no STUN data
        // exists for the peer.
        audioEngine.startCall(ip, port, ip, port, false);
        addRecentCall("Direct P2P: " + ip + ":" + port);
    }

    /**
     * Stores the caller's id and endpoints in the pending fields and shows the modal over
     * everything else.
     */
    private void showIncomingCallModal(String callId, String callerName, String callerLanIp, int callerLanPort, String callerPublicIp, int callerPublicPort) {
        pendingIncomingCallId = callId;
        pendingCallerLanIp = callerLanIp;
        pendingCallerLanPort = callerLanPort;
        pendingCallerPublicIp = callerPublicIp;
        pendingCallerPublicPort = callerPublicPort;

        incomingCallerText.setText(callerName);
        String endpoints = "LAN: " + callerLanIp + ":" + callerLanPort + "\nNAT: " + callerPublicIp + ":" + callerPublicPort;
        incomingEndpointText.setText(endpoints);
        incomingCallOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing the pending id makes later Accept or Decline clicks no-ops until a new ringing
     * snapshot arrives.
     */
    private void dismissIncomingCallModal() {
        incomingCallOverlay.setVisibility(View.GONE);
        pendingIncomingCallId = null;
    }

    /**
     * The id is copied before dismissIncomingCallModal clears the field. Accepting only sends
     * answer_call with this device's endpoints; the audio starts later, when a snapshot reports
     * the call as connected. The success handler records the call id and reads the caller name
     * still left in the modal's text view.
     */
    private void answerPendingCall() {
        if (pendingIncomingCallId == null || backendClient == null) return;
        final String callId = pendingIncomingCallId;
        dismissIncomingCallModal();

        try {
            JSONObject action = new JSONObject();
            action.put("type", "answer_call");
            action.put("callId", callId);
            action.put("calleeIp", localIp);
            action.put("calleePort", localPort);
            action.put("calleePublicIp", publicIp);
            action.put("calleePublicPort", publicPort);

            backendClient.action("main", null, action, null, new AppBackendClient.Callback() {
                @Override
                public void onSuccess(JSONObject payload) {
                    currentCallId = callId;
                    addRecentCall("Incoming: " + incomingCallerText.getText());
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(context, "Answer failed: " + message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends reject_call without a callback and changes no local call state; the caller's side
     * learns of it through its own snapshot.
     */
    private void declinePendingCall() {
        if (pendingIncomingCallId == null || backendClient == null) return;
        final String callId = pendingIncomingCallId;
        dismissIncomingCallModal();

        try {
            JSONObject action = new JSONObject();
            action.put("type", "reject_call");
            action.put("callId", callId);
            backendClient.action("main", null, action, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from evaluateCalls behind the voiceCallId guard. It passes both the peer's LAN
     * and public endpoints to the engine and starts the timer from zero.
     */
    private void startConnectedVoiceCall(String name, String ip, int port, String publicIp, int publicPort) {
        isInCall = true;
        isEchoCall = false;
        showActiveCallScreen(name, "Connected • Live Voice (NAT Traversed)", "Pinhole Punched -> NAT " + publicIp + ":" + publicPort + " (LAN: " + ip + ":" + port + ")", false);
        inCallChronometer.setBase(SystemClock.elapsedRealtime());
        inCallChronometer.start();
        audioEngine.startCall(ip, port, publicIp, publicPort, false);
    }

    /**
     * Marks the call as echo so server records cannot end it, then aims the engine at the loopback
     * address and this device's own port. The result is that sent packets arrive back on the same
     * socket. No server id is involved.
     */
    private void startEchoCall() {
        isInCall = true;
        isEchoCall = true;
        currentPeerName = "Echo Test Call (Loopback)";
        showActiveCallScreen(currentPeerName, "Connected • Loopback Audio", "Local RTP Port: " + localPort, true);
        inCallChronometer.setBase(SystemClock.elapsedRealtime());
        inCallChronometer.start();
        audioEngine.startCall("127.0.0.1", localPort, true);
        addRecentCall("Echo Voice Test");
    }

    /**
     * Fills the overlay texts, shows it and resets the timer base without starting it. This lets
     * negotiating and ringing screens show a stopped 00:00 until a connected path calls start().
     */
    private void showActiveCallScreen(String name, String status, String details, boolean isEcho) {
        inCallPeerName.setText(name);
        inCallStatusText.setText(status);
        inCallProtocolInfo.setText("Protocol: RTP (RFC 3550) over UDP\n" + details);
        inCallOverlay.setVisibility(View.VISIBLE);
        inCallChronometer.setBase(SystemClock.elapsedRealtime());
    }

    /**
     * Clears the local call flags and stops the timer and audio first, so the screen closes even
     * if signalling fails. end_call is sent only for a tracked server call while connected. Both
     * ids are then cleared so the next call starts fresh.
     */
    private void endCurrentCall(boolean sendSignal) {
        isInCall = false;
        isEchoCall = false;
        inCallChronometer.stop();
        inCallOverlay.setVisibility(View.GONE);
        audioEngine.stopCall();

        // Only the hang-up button passes true; peer-ended and failed-request paths pass false
        // because the server already holds the outcome.
        if (sendSignal && currentCallId != null && backendClient != null && isBackendConnected) {
            try {
                JSONObject action = new JSONObject();
                action.put("type", "end_call");
                action.put("callId", currentCallId);
                backendClient.action("main", null, action, null, null);
            } catch (Exception ignored) {
            }
        }
        currentCallId = null;
        voiceCallId = null;
    }

    private void addRecentCall(String description) {
        // Inserted at index 0 so the list reads newest first; for example "Echo Voice Test • 03:07
        // PM" with the 12-hour "hh:mm a" pattern.
        recentCalls.add(0, description + " • " + DateFormat.format("hh:mm a", System.currentTimeMillis()));
        updateRecentCallsView();
    }

    /**
     * Rebuilds the whole list on every change, or a single placeholder when there are no entries.
     */
    private void updateRecentCallsView() {
        recentCallsLayout.removeAllViews();
        if (recentCalls.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText("No recent calls yet.");
            empty.setTextColor(Color.parseColor("#64748B"));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(16), dp(40), dp(16), dp(16));
            recentCallsLayout.addView(empty);
            return;
        }

        for (String entry : recentCalls) {
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setBackground(createCardBg(Color.parseColor("#1E293B"), Color.parseColor("#334155"), 1));
            card.setPadding(dp(16), dp(12), dp(16), dp(12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, 0, 0, dp(8));
            card.setLayoutParams(lp);

            TextView text = new TextView(context);
            text.setText("📞 " + entry);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            card.addView(text);

            recentCallsLayout.addView(card);
        }
    }

    /**
     * Header and tabs are added before the content frame so they sit above it in the vertical
     * layout. The frame's height 0 with weight 1 makes it fill the rest. The overlays go on the
     * root after mainContentLayout so they cover it, and switchTab runs last because it needs all
     * three tab views.
     */
    private void buildUI() {
        mainContentLayout = new LinearLayout(context);
        mainContentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mainContentLayout, new LayoutParams(-1, -1));

        buildHeader();
        buildTabs();

        // Content Holder
        FrameLayout contentFrame = new FrameLayout(context);
        contentFrame.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0f));
        mainContentLayout.addView(contentFrame);

        // 1. Directory View
        directoryScrollView = new ScrollView(context);
        directoryContainer = new LinearLayout(context);
        directoryContainer.setOrientation(LinearLayout.VERTICAL);
        directoryContainer.setPadding(dp(16), dp(12), dp(16), dp(16));
        // The ScrollView child matches the width and wraps its height so long directories scroll.
        directoryScrollView.addView(directoryContainer, new LayoutParams(-1, -2));
        contentFrame.addView(directoryScrollView);

        // 2. Dialer View
        buildDialerView();
        contentFrame.addView(dialerLayout);

        // 3. Recent Calls View
        recentCallsLayout = new LinearLayout(context);
        recentCallsLayout.setOrientation(LinearLayout.VERTICAL);
        recentCallsLayout.setPadding(dp(16), dp(12), dp(16), dp(16));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(recentCallsLayout, new LayoutParams(-1, -2));
        // The recent list sits inside an unnamed ScrollView; switchTab reaches that wrapper
        // through recentCallsLayout.getParent().
        contentFrame.addView(scroll);

        // In-Call Active screen overlay
        buildInCallOverlay();
        addView(inCallOverlay);

        // Incoming Call Modal
        buildIncomingCallOverlay();
        addView(incomingCallOverlay);

        switchTab(0);
        updateRecentCallsView();
    }

    /**
     * Builds the title row with the server and STUN badges, the name field with its save button,
     * and the line showing this device's endpoints.
     */
    private void buildHeader() {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(Color.parseColor("#0F172A"));
        header.setPadding(dp(16), dp(16), dp(16), dp(10));
        mainContentLayout.addView(header);

        LinearLayout row1 = new LinearLayout(context);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(row1);

        titleView = new TextView(context);
        titleView.setText("📱 Pocket Phone");
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        titleView.setLayoutParams(lp1);
        row1.addView(titleView);

        serverStatusBadge = new TextView(context);
        serverStatusBadge.setText("voicehub.example: Connecting...");
        serverStatusBadge.setTextColor(Color.parseColor("#FBBF24"));
        serverStatusBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        serverStatusBadge.setBackground(createCardBg(Color.parseColor("#1E293B"), Color.parseColor("#334155"), 1));
        serverStatusBadge.setPadding(dp(8), dp(4), dp(8), dp(4));
        // Tapping the badge refreshes an existing client, or runs the whole backend setup again
        // when the first attempt left no client.
        serverStatusBadge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backendClient != null) {
                    serverStatusBadge.setText("voicehub.example: Refreshing...");
                    serverStatusBadge.setTextColor(Color.parseColor("#FBBF24"));
                    backendClient.refresh();
                    Toast.makeText(context, "Refreshing server connection...", Toast.LENGTH_SHORT).show();
                } else {
                    initBackend();
                }
            }
        });
        row1.addView(serverStatusBadge);

        stunStatusBadge = new TextView(context);
        stunStatusBadge.setText("STUN: Resolving...");
        stunStatusBadge.setTextColor(Color.parseColor("#38BDF8"));
        stunStatusBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        stunStatusBadge.setBackground(createCardBg(Color.parseColor("#1E293B"), Color.parseColor("#0284C7"), 1));
        stunStatusBadge.setPadding(dp(8), dp(4), dp(8), dp(4));
        LinearLayout.LayoutParams lpStunBadge = new LinearLayout.LayoutParams(-2, -2);
        lpStunBadge.setMargins(dp(6), 0, 0, 0);
        stunStatusBadge.setLayoutParams(lpStunBadge);
        row1.addView(stunStatusBadge);

        // Registration Panel
        LinearLayout regLayout = new LinearLayout(context);
        regLayout.setOrientation(LinearLayout.HORIZONTAL);
        regLayout.setGravity(Gravity.CENTER_VERTICAL);
        regLayout.setBackground(createCardBg(Color.parseColor("#1E293B"), Color.parseColor("#334155"), 1));
        regLayout.setPadding(dp(10), dp(6), dp(10), dp(6));
        LinearLayout.LayoutParams lpReg = new LinearLayout.LayoutParams(-1, -2);
        lpReg.setMargins(0, dp(10), 0, 0);
        regLayout.setLayoutParams(lpReg);
        header.addView(regLayout);

        nameEditText = new EditText(context);
        nameEditText.setText(myName);
        nameEditText.setTextColor(Color.WHITE);
        nameEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nameEditText.setBackgroundColor(Color.TRANSPARENT);
        nameEditText.setSingleLine(true);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        nameEditText.setLayoutParams(nlp);
        regLayout.addView(nameEditText);

        registerBtn = new Button(context);
        registerBtn.setText("Save Name");
        registerBtn.setTextColor(Color.WHITE);
        registerBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        registerBtn.setBackground(createButtonBg(Color.parseColor("#3B82F6"), Color.parseColor("#2563EB")));
        registerBtn.setPadding(dp(12), dp(4), dp(12), dp(4));
        registerBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is ignored. When online, the new name reaches peers and
                // the header through registerUser; offline, only the header text changes.
                String newName = nameEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(newName)) {
                    myName = newName;
                    if (isBackendConnected) {
                        registerUser();
                    } else {
                        updateMyInfoDisplay();
                        Toast.makeText(context, "Saved name: " + myName + " (Direct P2P Ready)", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        regLayout.addView(registerBtn);

        myInfoText = new TextView(context);
        // Starts without an ID; updateMyInfoDisplay replaces this text once the backend or STUN
        // reports.
        myInfoText.setText("You: " + myName + " • LAN: " + localIp + ":" + localPort + " | NAT: " + publicIp + ":" + publicPort);
        myInfoText.setTextColor(Color.parseColor("#94A3B8"));
        myInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        myInfoText.setPadding(dp(2), dp(6), dp(2), 0);
        header.addView(myInfoText);
    }

    private void buildTabs() {
        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBackgroundColor(Color.parseColor("#1E293B"));
        tabs.setPadding(dp(8), dp(6), dp(8), dp(6));
        mainContentLayout.addView(tabs);

        tabDirectoryBtn = createTabButton("Contacts (0)", 0);
        tabDialerBtn = createTabButton("Keypad / P2P", 1);
        tabRecentBtn = createTabButton("Recent", 2);

        tabs.addView(tabDirectoryBtn);
        tabs.addView(tabDialerBtn);
        tabs.addView(tabRecentBtn);
    }

    /**
     * Zero width with weight 1 gives the three tab buttons equal widths across the row.
     */
    private Button createTabButton(String label, final int tabIndex) {
        Button btn = new Button(context);
        btn.setText(label);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        btn.setTextColor(Color.parseColor("#94A3B8"));
        btn.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        btn.setLayoutParams(lp);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(tabIndex);
            }
        });
        return btn;
    }

    /**
     * Highlights the chosen tab and shows only its view; an index outside 0 to 2 hides all three.
     */
    private void switchTab(int index) {
        currentTab = index;
        tabDirectoryBtn.setTextColor(index == 0 ? Color.parseColor("#38BDF8") : Color.parseColor("#94A3B8"));
        tabDialerBtn.setTextColor(index == 1 ? Color.parseColor("#38BDF8") : Color.parseColor("#94A3B8"));
        tabRecentBtn.setTextColor(index == 2 ? Color.parseColor("#38BDF8") : Color.parseColor("#94A3B8"));

        directoryScrollView.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        dialerLayout.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        // The recent list's visibility is toggled on its ScrollView wrapper, not on the list
        // itself.
        recentCallsLayout.getParent().requestLayout();
        ((View) recentCallsLayout.getParent()).setVisibility(index == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the address field, a five-row keypad and three buttons: backspace, a Direct P2P
     * button that always dials directly, and a Call button that chooses between direct and server
     * calls.
     */
    private void buildDialerView() {
        dialerLayout = new LinearLayout(context);
        dialerLayout.setOrientation(LinearLayout.VERTICAL);
        dialerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        dialerLayout.setPadding(dp(20), dp(10), dp(20), dp(10));

        // Input Display
        dialDisplay = new EditText(context);
        dialDisplay.setHint("IP:Port, User ID, or Name");
        dialDisplay.setHintTextColor(Color.parseColor("#64748B"));
        dialDisplay.setTextColor(Color.WHITE);
        dialDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        dialDisplay.setGravity(Gravity.CENTER);
        dialDisplay.setPadding(dp(12), dp(10), dp(12), dp(10));
        dialDisplay.setBackground(createCardBg(Color.parseColor("#1E293B"), Color.parseColor("#334155"), 1));
        dialDisplay.setSingleLine(true);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2);
        dlp.setMargins(0, 0, 0, dp(8));
        dialDisplay.setLayoutParams(dlp);
        dialerLayout.addView(dialDisplay);

        // Subtitle for Direct P2P / Fallback
        TextView p2pSubtitle = new TextView(context);
        p2pSubtitle.setText("Direct P2P: Enter peer IP:Port (e.g. 192.168.1.5:50004 or 203.0.113.10:50004)");
        p2pSubtitle.setTextColor(Color.parseColor("#94A3B8"));
        p2pSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        p2pSubtitle.setGravity(Gravity.CENTER);
        p2pSubtitle.setPadding(0, 0, 0, dp(8));
        dialerLayout.addView(p2pSubtitle);

        // Keypad Rows
        String[][] keys = {
            {"1", "2\nABC", "3\nDEF"},
            {"4\nGHI", "5\nJKL", "6\nMNO"},
            {"7\nPQRS", "8\nTUV", "9\nWXYZ"},
            {"*", "0\n+", "#"},
            {".", "Clear", ":"}
        };

        for (int r = 0; r < keys.length; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.setMargins(0, 0, 0, dp(6));
            row.setLayoutParams(rp);

            for (int c = 0; c < keys[r].length; c++) {
                final String keyLabel = keys[r][c];
                // Each key inserts the first line of its label: "2\nABC" inserts "2" and "0\n+"
                // inserts "0". The Clear key at row 4, column 1 maps to an empty value, and its
                // click is handled by label instead.
                final String keyVal = (r == 4 && c == 1) ? "" : keyLabel.split("\n")[0];

                Button dialKey = new Button(context);
                dialKey.setText(keyLabel);
                dialKey.setTextColor(Color.WHITE);
                // The last row holds ".", "Clear" and ":", drawn smaller and on a lighter circle
                // than the digits.
                dialKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, r == 4 ? 13 : 14);
                dialKey.setBackground(createCircleBg(r == 4 ? Color.parseColor("#334155") : Color.parseColor("#1E293B")));
                LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(dp(72), dp(52));
                klp.setMargins(dp(8), 0, dp(8), 0);
                dialKey.setLayoutParams(klp);
                dialKey.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ("Clear".equals(keyLabel)) {
                            dialDisplay.setText("");
                        } else {
                            String curr = dialDisplay.getText().toString();
                            dialDisplay.setText(curr + keyVal);
                            // Moves the cursor to the end after each insert so the next key
                            // appends visibly.
                            dialDisplay.setSelection(dialDisplay.getText().length());
                        }
                    }
                });
                row.addView(dialKey);
            }
            dialerLayout.addView(row);
        }

        // Bottom Row: Backspace and Call buttons
        LinearLayout callRow = new LinearLayout(context);
        callRow.setOrientation(LinearLayout.HORIZONTAL);
        callRow.setGravity(Gravity.CENTER);
        callRow.setPadding(0, dp(8), 0, 0);
        dialerLayout.addView(callRow);

        Button backBtn = new Button(context);
        backBtn.setText("⌫");
        backBtn.setTextColor(Color.parseColor("#94A3B8"));
        backBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        backBtn.setBackgroundColor(Color.TRANSPARENT);
        backBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String curr = dialDisplay.getText().toString();
                if (curr.length() > 0) {
                    dialDisplay.setText(curr.substring(0, curr.length() - 1));
                    dialDisplay.setSelection(dialDisplay.getText().length());
                }
            }
        });
        callRow.addView(backBtn);

        Button p2pCallBtn = new Button(context);
        p2pCallBtn.setText("⚡ Direct P2P");
        p2pCallBtn.setTextColor(Color.WHITE);
        p2pCallBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        p2pCallBtn.setTypeface(null, Typeface.BOLD);
        p2pCallBtn.setBackground(createButtonBg(Color.parseColor("#6366F1"), Color.parseColor("#4F46E5")));
        LinearLayout.LayoutParams p2pLp = new LinearLayout.LayoutParams(dp(126), dp(48));
        p2pLp.setMargins(dp(6), 0, dp(6), 0);
        p2pCallBtn.setLayoutParams(p2pLp);
        p2pCallBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String val = dialDisplay.getText().toString().trim();
                if (TextUtils.isEmpty(val)) {
                    Toast.makeText(context, "Enter IP:Port (e.g. 192.168.1.5:50004)", Toast.LENGTH_SHORT).show();
                } else {
                    startDirectP2pCall(val);
                }
            }
        });
        callRow.addView(p2pCallBtn);

        Button dialBtn = new Button(context);
        dialBtn.setText("📞 Call");
        dialBtn.setTextColor(Color.WHITE);
        dialBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        dialBtn.setTypeface(null, Typeface.BOLD);
        dialBtn.setBackground(createButtonBg(Color.parseColor("#10B981"), Color.parseColor("#059669")));
        LinearLayout.LayoutParams dlpBtn = new LinearLayout.LayoutParams(dp(110), dp(48));
        dlpBtn.setMargins(dp(6), 0, 0, 0);
        dialBtn.setLayoutParams(dlpBtn);
        dialBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String target = dialDisplay.getText().toString().trim();
                if (TextUtils.isEmpty(target)) {
                    Toast.makeText(context, "Please enter an IP:Port or Contact Name", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (target.contains(".") || target.contains(":") || !isBackendConnected) {
                    startDirectP2pCall(target);
                } else {
                    initiateCall(target, target, "127.0.0.1", 50004, "127.0.0.1", 50004);
                }
            }
        });
        callRow.addView(dialBtn);
    }

    /**
     * Full-screen call overlay, hidden at start; showActiveCallScreen and endCurrentCall toggle
     * it, and its fields are updated by the engine listener.
     */
    private void buildInCallOverlay() {
        inCallOverlay = new FrameLayout(context);
        inCallOverlay.setBackgroundColor(Color.parseColor("#0B1120"));
        inCallOverlay.setVisibility(View.GONE);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(24), dp(40), dp(24), dp(32));
        inCallOverlay.addView(content, new LayoutParams(-1, -1));

        // Avatar
        TextView avatar = new TextView(context);
        avatar.setText("👤");
        avatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(createCircleBg(Color.parseColor("#1E293B")));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(dp(100), dp(100));
        alp.setMargins(0, dp(16), 0, dp(16));
        avatar.setLayoutParams(alp);
        content.addView(avatar);

        inCallPeerName = new TextView(context);
        inCallPeerName.setText("Peer");
        inCallPeerName.setTextColor(Color.WHITE);
        inCallPeerName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        inCallPeerName.setTypeface(null, Typeface.BOLD);
        inCallPeerName.setGravity(Gravity.CENTER);
        content.addView(inCallPeerName);

        inCallStatusText = new TextView(context);
        inCallStatusText.setText("Connected • Live Voice");
        inCallStatusText.setTextColor(Color.parseColor("#34D399"));
        inCallStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        inCallStatusText.setGravity(Gravity.CENTER);
        inCallStatusText.setPadding(0, dp(4), 0, 0);
        content.addView(inCallStatusText);

        inCallChronometer = new Chronometer(context);
        inCallChronometer.setTextColor(Color.parseColor("#E2E8F0"));
        inCallChronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        inCallChronometer.setGravity(Gravity.CENTER);
        inCallChronometer.setPadding(0, dp(6), 0, dp(12));
        content.addView(inCallChronometer);

        // Audio Visualizer
        audioVisualizer = new AudioVisualizerView(context);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-1, dp(80));
        vlp.setMargins(0, dp(8), 0, dp(12));
        audioVisualizer.setLayoutParams(vlp);
        content.addView(audioVisualizer);

        // Call Details card
        inCallProtocolInfo = new TextView(context);
        inCallProtocolInfo.setText("Protocol: RTP (RFC 3550) over UDP\nNAT Traversal: Initializing pinhole punches...");
        inCallProtocolInfo.setTextColor(Color.parseColor("#94A3B8"));
        inCallProtocolInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        inCallProtocolInfo.setGravity(Gravity.CENTER);
        inCallProtocolInfo.setBackground(createCardBg(Color.parseColor("#1E293B"), Color.parseColor("#334155"), 1));
        inCallProtocolInfo.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2);
        plp.setMargins(0, dp(8), 0, dp(24));
        inCallProtocolInfo.setLayoutParams(plp);
        content.addView(inCallProtocolInfo);

        // Control buttons
        LinearLayout controlRow = new LinearLayout(context);
        controlRow.setOrientation(LinearLayout.HORIZONTAL);
        controlRow.setGravity(Gravity.CENTER);
        controlRow.setPadding(0, 0, 0, dp(24));
        content.addView(controlRow);

        muteBtn = new Button(context);
        muteBtn.setText("🎤 Mute");
        muteBtn.setTextColor(Color.WHITE);
        muteBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        muteBtn.setBackground(createCardBg(Color.parseColor("#334155"), Color.parseColor("#475569"), 1));
        LinearLayout.LayoutParams mutelp = new LinearLayout.LayoutParams(dp(100), dp(48));
        mutelp.setMargins(0, 0, dp(16), 0);
        muteBtn.setLayoutParams(mutelp);
        muteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the engine's current mute state, so the label and the red background
                // always follow the engine rather than a separate flag.
                boolean newMute = !audioEngine.isMuted();
                audioEngine.setMuted(newMute);
                muteBtn.setText(newMute ? "🔇 Unmute" : "🎤 Mute");
                muteBtn.setBackground(createCardBg(newMute ? Color.parseColor("#EF4444") : Color.parseColor("#334155"), Color.parseColor("#475569"), 1));
            }
        });
        controlRow.addView(muteBtn);

        speakerBtn = new Button(context);
        speakerBtn.setText("🔊 Speaker");
        speakerBtn.setTextColor(Color.WHITE);
        speakerBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        speakerBtn.setBackground(createCardBg(Color.parseColor("#334155"), Color.parseColor("#475569"), 1));
        LinearLayout.LayoutParams spklp = new LinearLayout.LayoutParams(dp(100), dp(48));
        speakerBtn.setLayoutParams(spklp);
        speakerBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label names the route that is now active after the toggle: loudspeaker or
                // earpiece.
                boolean newSpeaker = !audioEngine.isSpeakerphone();
                audioEngine.setSpeakerphone(newSpeaker);
                speakerBtn.setText(newSpeaker ? "🔊 Speaker" : "🔈 Earpiece");
            }
        });
        controlRow.addView(speakerBtn);

        endCallBtn = new Button(context);
        endCallBtn.setText("HANG UP");
        endCallBtn.setTextColor(Color.WHITE);
        endCallBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        endCallBtn.setTypeface(null, Typeface.BOLD);
        endCallBtn.setBackground(createButtonBg(Color.parseColor("#EF4444"), Color.parseColor("#DC2626")));
        LinearLayout.LayoutParams endlp = new LinearLayout.LayoutParams(dp(200), dp(56));
        endCallBtn.setLayoutParams(endlp);
        endCallBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only caller that asks endCurrentCall to signal the server.
                endCurrentCall(true);
            }
        });
        content.addView(endCallBtn);
    }

    /**
     * The modal's backdrop is ARGB black with alpha 0xCC (204 of 255, about 80%), dimming the
     * screen behind the centered card.
     */
    private void buildIncomingCallOverlay() {
        incomingCallOverlay = new FrameLayout(context);
        incomingCallOverlay.setBackgroundColor(Color.parseColor("#CC000000"));
        incomingCallOverlay.setVisibility(View.GONE);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(createCardBg(Color.parseColor("#1E293B"), Color.parseColor("#38BDF8"), 2));
        card.setPadding(dp(24), dp(24), dp(24), dp(24));
        // Full width minus 24dp margins, wrapped height, centered in the overlay.
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-1, -2);
        clp.gravity = Gravity.CENTER;
        clp.setMargins(dp(24), dp(24), dp(24), dp(24));
        card.setLayoutParams(clp);
        incomingCallOverlay.addView(card);

        TextView header = new TextView(context);
        header.setText("INCOMING RTP CALL (STUN)");
        header.setTextColor(Color.parseColor("#38BDF8"));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        header.setTypeface(null, Typeface.BOLD);
        header.setGravity(Gravity.CENTER);
        card.addView(header);

        incomingCallerText = new TextView(context);
        incomingCallerText.setText("Caller");
        incomingCallerText.setTextColor(Color.WHITE);
        incomingCallerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        incomingCallerText.setTypeface(null, Typeface.BOLD);
        incomingCallerText.setGravity(Gravity.CENTER);
        incomingCallerText.setPadding(0, dp(8), 0, dp(4));
        card.addView(incomingCallerText);

        incomingEndpointText = new TextView(context);
        incomingEndpointText.setText("Endpoints: Resolving...");
        incomingEndpointText.setTextColor(Color.parseColor("#94A3B8"));
        incomingEndpointText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        incomingEndpointText.setGravity(Gravity.CENTER);
        incomingEndpointText.setPadding(0, 0, 0, dp(20));
        card.addView(incomingEndpointText);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        card.addView(buttonRow);

        declineCallBtn = new Button(context);
        declineCallBtn.setText("DECLINE");
        declineCallBtn.setTextColor(Color.WHITE);
        declineCallBtn.setBackground(createButtonBg(Color.parseColor("#EF4444"), Color.parseColor("#DC2626")));
        LinearLayout.LayoutParams dlpBtn = new LinearLayout.LayoutParams(dp(110), dp(48));
        dlpBtn.setMargins(0, 0, dp(16), 0);
        declineCallBtn.setLayoutParams(dlpBtn);
        declineCallBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                declinePendingCall();
            }
        });
        buttonRow.addView(declineCallBtn);

        acceptCallBtn = new Button(context);
        acceptCallBtn.setText("ACCEPT");
        acceptCallBtn.setTextColor(Color.WHITE);
        acceptCallBtn.setBackground(createButtonBg(Color.parseColor("#10B981"), Color.parseColor("#059669")));
        LinearLayout.LayoutParams alpBtn = new LinearLayout.LayoutParams(dp(110), dp(48));
        acceptCallBtn.setLayoutParams(alpBtn);
        acceptCallBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                answerPendingCall();
            }
        });
        buttonRow.addView(acceptCallBtn);
    }

    /**
     * Releases the audio engine and closes the backend client; the owner of this view has to call
     * it, since nothing here does.
     */
    public void onDestroy() {
        if (audioEngine != null) {
            audioEngine.release();
        }
        if (backendClient != null) {
            backendClient.close();
        }
    }

    /**
     * Converts density-independent pixels to pixels for the current screen, truncating the result;
     * for example, dp(16) at density 2.75 gives 44.
     */
    private int dp(int val) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, getResources().getDisplayMetrics());
    }

    /**
     * Rounded rectangle with 12dp corners; strokePx is passed through dp(), so a value of 2 draws
     * a 2dp border.
     */
    private GradientDrawable createCardBg(int bgColor, int strokeColor, int strokePx) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgColor);
        shape.setCornerRadius(dp(12));
        shape.setStroke(dp(strokePx), strokeColor);
        return shape;
    }

    private GradientDrawable createButtonBg(int bgColor, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgColor);
        shape.setCornerRadius(dp(8));
        return shape;
    }

    /**
     * Oval fill used for avatars and keypad keys; with equal width and height it draws a circle.
     */
    private GradientDrawable createCircleBg(int bgColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgColor);
        shape.setShape(GradientDrawable.OVAL);
        return shape;
    }

    // Custom Audio Visualizer View (Renders mic/speaker level bars)
    public static class AudioVisualizerView extends View {
        /**
         * Mic bars are green, speaker bars cyan, and the background is a rounded dark panel.
         */
        private final Paint paintMic;
        private final Paint paintSpk;
        private final Paint paintBg;
        private final RectF rect = new RectF();
        private float micLevel = 0f;
        private float spkLevel = 0f;

        public AudioVisualizerView(Context context) {
            super(context);
            paintMic = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintMic.setColor(Color.parseColor("#10B981")); // Green

            paintSpk = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintSpk.setColor(Color.parseColor("#06B6D4")); // Cyan

            paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintBg.setColor(Color.parseColor("#1E293B"));
        }

        /**
         * Stores the new levels and invalidates, so the next frame redraws the bars.
         */
        public void setLevels(float mic, float spk) {
            this.micLevel = mic;
            this.spkLevel = spk;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            // Before layout the size is zero, and the bar math would give negative widths.
            if (w <= 0 || h <= 0) return;

            int bars = 16;
            // Sixteen bars share the width minus 32px, each with a 4px gap. For example, w = 1000
            // gives 968 / 16 - 4 = 56.5px bars with a 60.5px step, from x = 16 to x = 980.
            float barWidth = (w - 32f) / bars - 4f;
            float startX = 16f;

            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, 16f, 16f, paintBg);

            for (int i = 0; i < bars; i++) {
                // Sine-shaped envelope scaled by the current mic/speaker levels
                float heightScale = (float) Math.sin(((float) i / bars) * Math.PI);
                // The same weighted level, 70% mic and 30% speaker, is applied to every bar; for
                // example mic 0.5 and speaker 1.0 give 0.65.
                float combinedLevel = (0.7f * micLevel) + (0.3f * spkLevel);
                // Bars never shrink below 8px. For example, h = 220, level 0.5 and bar 8 give 1 *
                // 0.5 * 200 = 100px, while bar 0 always stays at 8px.
                float barH = Math.max(8f, heightScale * combinedLevel * (h - 20f));

                float bx = startX + i * (barWidth + 4f);
                // Offsetting by half the leftover height keeps each bar vertically centered in the
                // view.
                float by = (h - barH) / 2f;

                rect.set(bx, by, bx + barWidth, by + barH);
                
                // Draw Mic on left, Speaker on right
                Paint activePaint = (i < bars / 2) ? paintMic : paintSpk;
                canvas.drawRoundRect(rect, 4f, 4f, activePaint);
            }
        }
    }
}
