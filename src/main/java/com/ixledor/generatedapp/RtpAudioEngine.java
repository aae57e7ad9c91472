/*
 * Runs a two-way voice call over UDP, sending 20 ms frames of 8 kHz 16-bit mono PCM behind a
 * 12-byte RTP header from one thread and receiving and playing them on another, both on one
 * DatagramSocket bound at construction. startCall resolves the peer's LAN and public endpoints,
 * sends hole-punch packets to both from a third thread, then starts the sender and receiver. The
 * receiver redirects the send target to the source of each packet it accepts from an expected
 * address. Volatile flags and the active target carry state between the threads, and counters and
 * levels are posted to the AudioListener on the main thread. stopCall ends a call; release then
 * closes the socket.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Random;

public class RtpAudioEngine {

    /**
     * Also the RTP clock rate: buildRtpHeader advances the timestamp by 160 per frame, so 8000 /
     * 160 gives 50 packets a second.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final int SAMPLES_PER_FRAME = 160; // 20ms frame
    /**
     * Samples are 16-bit little-endian, two bytes each, as both the sine generator and
     * calculateRms assume.
     */
    private static final int FRAME_BYTES = SAMPLES_PER_FRAME * 2; // 320 bytes payload
    /**
     * Fixed header with no CSRC list or extension; the receiver treats every byte after it as
     * payload.
     */
    private static final int RTP_HEADER_SIZE = 12;
    /** The whole payload of a hole-punch packet. */
    private static final String PUNCH_MARKER = "PUNCH_PINHOLE_OK";

    private final Context context;
    private final Handler mainHandler;

    /**
     * Bound in initSocket and reused across calls; the sender, receiver and punch threads all use
     * it, and only release closes it.
     */
    private DatagramSocket socket;
    /**
     * These defaults hold until startCall replaces them; localPort becomes the port that was
     * actually bound.
     */
    private int localPort = 50004;
    private String remoteHost = "127.0.0.1";
    private int remotePort = 50004;
    private String remotePublicHost = "127.0.0.1";
    private int remotePublicPort = 50004;
    
    /**
     * Set by startCall, then overwritten by the receiver thread from each accepted packet's
     * source; volatile so the sender thread sees the change on its next frame.
     */
    private volatile InetAddress activeSendAddr;
    private volatile int activeSendPort;
    private volatile String activeEndpointType = "Direct LAN";
    /**
     * Resolved in startCall and read by isExpectedPeer; a name that fails to resolve leaves null,
     * which matches no packet.
     */
    private volatile InetAddress expectedPublicAddr;
    private volatile InetAddress expectedLanAddr;

    /**
     * isRunning is the stop signal that all three threads poll; stopCall clears it before joining
     * them.
     */
    private volatile boolean isRunning = false;
    private volatile boolean isMuted = false;
    private volatile boolean isSpeakerphone = true;
    private volatile boolean isLoopback = false;

    private Thread recordThread;
    private Thread playThread;
    private Thread holePunchThread;

    /**
     * Each counter is written by a single thread (sender, receiver or punch thread) and read when
     * postStats takes its snapshot; all three are reset by startCall.
     */
    private long packetsSent = 0;
    private long packetsReceived = 0;
    private int holePunchPacketsSent = 0;

    /**
     * Shared by buildRtpHeader calls from both the punch and sender threads, so punch packets use
     * up sequence numbers and timestamps as well.
     */
    private int sequenceNumber = 0;
    private int timestamp = 0;
    /**
     * Random per-engine source identifier, kept for every call this engine makes.
     */
    private int ssrc;

    private float lastMicLevel = 0.0f;
    private float lastSpkLevel = 0.0f;

    /**
     * Methods are called only from runnables posted to the main looper; levels are in the range 0
     * to 1.
     */
    public interface AudioListener {
        void onStats(long sent, long received, String info);
        void onLevels(float micLevel, float spkLevel);
        void onError(String message);
    }

    private AudioListener listener;

    /**
     * The handler and listener are set before initSocket so that a bind failure can be posted as
     * onError; when binding succeeds, getLocalPort is valid right after construction.
     */
    public RtpAudioEngine(Context context, AudioListener listener) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        this.ssrc = new Random().nextInt();
        
        initSocket();
    }

    private void initSocket() {
        // Tries ports 50004 through 50050 in order and keeps the first that binds; for example, if
        // 50004 and 50005 are taken, 50006 is used.
        for (int p = 50004; p <= 50050; p++) {
            try {
                socket = new DatagramSocket(p);
                localPort = p;
                break;
            } catch (Exception e) {
                // Port in use, try next
            }
        }
        
        // Falls back to an OS-chosen port when all 47 fixed ports are busy; if that fails too,
        // socket stays null and the listener gets an error.
        if (socket == null) {
            try {
                socket = new DatagramSocket(0);
                localPort = socket.getLocalPort();
            } catch (Exception e) {
                postError("Failed to open UDP socket: " + e.getMessage());
            }
        }
    }

    /**
     * Rebinds after release has closed the socket, so the returned socket's port can differ from
     * the earlier one; synchronized with startCall and stopCall.
     */
    public synchronized DatagramSocket getSocket() {
        if (socket == null || socket.isClosed()) {
            initSocket();
        }
        return socket;
    }

    public int getLocalPort() {
        return localPort;
    }

    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface intf : Collections.list(interfaces)) {
                    if (intf.isLoopback() || !intf.isUp()) continue;
                    Enumeration<InetAddress> addrs = intf.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();
                        if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return "127.0.0.1";
    }

    /**
     * Uses one endpoint as both LAN and public, so the label starts as Direct LAN and the punch
     * thread sends to only one target.
     */
    public synchronized void startCall(String remoteIp, int port, boolean loopback) {
        startCall(remoteIp, port, remoteIp, port, loopback);
    }

    public synchronized void startCall(String remoteHost, int remotePort, String publicIp, int publicPort, boolean loopback) {
        // A running call is stopped first; stopCall joins the old threads before the fields they
        // read are replaced.
        if (isRunning) {
            stopCall();
        }

        this.remoteHost = (remoteHost == null || remoteHost.isEmpty()) ? "127.0.0.1" : remoteHost;
        this.remotePort = (remotePort <= 0) ? localPort : remotePort;
        
        // The public endpoint falls back to the LAN one field by field, so host and port can each
        // be given alone.
        this.remotePublicHost = (publicIp == null || publicIp.isEmpty()) ? this.remoteHost : publicIp;
        this.remotePublicPort = (publicPort <= 0) ? this.remotePort : publicPort;
        this.isLoopback = loopback;

        // Cleared first so that a failed lookup leaves null rather than the previous call's peer.
        expectedPublicAddr = null;
        expectedLanAddr = null;
        try {
            expectedPublicAddr = InetAddress.getByName(this.remotePublicHost);
        } catch (Exception ignored) {}
        try {
            expectedLanAddr = InetAddress.getByName(this.remoteHost);
        } catch (Exception ignored) {}

        // Counters are reset before isRunning is set and before the threads start, so each call
        // counts from zero.
        packetsSent = 0;
        packetsReceived = 0;
        holePunchPacketsSent = 0;
        isRunning = true;

        // Reopens the socket if release has closed it.
        if (socket == null || socket.isClosed()) {
            initSocket();
        }

        try {
            // Loopback sends to our own socket, so the receiver hears the sender's frames, and
            // isExpectedPeer accepts them as loopback sources.
            if (isLoopback) {
                activeSendAddr = InetAddress.getByName("127.0.0.1");
                activeSendPort = localPort;
                activeEndpointType = "Loopback";
            } else {
                // Direct sending to public endpoint first
                activeSendAddr = InetAddress.getByName(this.remotePublicHost);
                activeSendPort = this.remotePublicPort;
                // The label compares the two host strings as written; the three-argument startCall
                // makes them equal, which gives Direct LAN.
                activeEndpointType = this.remotePublicHost.equals(this.remoteHost) ? "Direct LAN" : "Public STUN NAT";
            }
        } catch (Exception e) {
            try {
                // If the target cannot be resolved, sending goes to our own port on 127.0.0.1.
                activeSendAddr = InetAddress.getByName("127.0.0.1");
                activeSendPort = localPort;
            } catch (Exception ignored) {}
        }

        if (!isLoopback) {
            // Punching runs on its own thread while the audio threads start at once, so audio is
            // not held up by the 60 ms sleeps.
            executeUdpHolePunching();
        }

        startAudioThreads();
    }

    private void executeUdpHolePunching() {
        // Sends six rounds 60 ms apart, each to the public endpoint and, when it differs, to the
        // LAN endpoint, so at most 12 packets over about 360 ms.
        holePunchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress publicAddr = InetAddress.getByName(remotePublicHost);
                    int publicPort = remotePublicPort;
                    InetAddress localLanAddr = InetAddress.getByName(remoteHost);
                    int lanPort = remotePort;

                    // Send 6 redundant punch packets (every 60ms) to establish UDP pinholes
                    byte[] punchPkt = new byte[RTP_HEADER_SIZE + 16];
                    // The header is built once, so every punch packet carries the same sequence
                    // number and timestamp; the 16-byte marker fills the rest of the 28 bytes
                    // exactly.
                    buildRtpHeader(punchPkt);
                    byte[] magicBytes = PUNCH_MARKER.getBytes("UTF-8");
                    System.arraycopy(magicBytes, 0, punchPkt, RTP_HEADER_SIZE, magicBytes.length);

                    for (int i = 0; i < 6; i++) {
                        // Stops early once stopCall clears isRunning; an interrupt during the
                        // sleep throws, and the catch ends the thread.
                        if (!isRunning) break;
                        if (socket != null && !socket.isClosed()) {
                            // Punch to public endpoint
                            DatagramPacket p1 = new DatagramPacket(punchPkt, punchPkt.length, publicAddr, publicPort);
                            socket.send(p1);
                            holePunchPacketsSent++;

                            // Punch to local private endpoint (if it differs, helps same-LAN P2P calls)
                            if (!publicAddr.equals(localLanAddr) || publicPort != lanPort) {
                                DatagramPacket p2 = new DatagramPacket(punchPkt, punchPkt.length, localLanAddr, lanPort);
                                socket.send(p2);
                                holePunchPacketsSent++;
                            }
                        }
                        Thread.sleep(60);
                    }
                } catch (Exception ignored) {}
            }
        });
        holePunchThread.setName("UdpHolePunchThread");
        holePunchThread.start();
    }

    /**
     * Signals the threads and waits for them to end, so that the next call or STUN query finds the
     * microphone and the socket free; the receiver sees the signal within its 100 ms receive
     * timeout. The audio mode goes back to normal.
     */
    public synchronized void stopCall() {
        isRunning = false;
        // Joined in order punch, sender, receiver; each join waits until that thread's finally
        // block has released its recorder or track.
        if (holePunchThread != null) {
            holePunchThread.interrupt();
            join(holePunchThread);
            holePunchThread = null;
        }
        if (recordThread != null) {
            recordThread.interrupt();
            join(recordThread);
            recordThread = null;
        }
        if (playThread != null) {
            playThread.interrupt();
            join(playThread);
            playThread = null;
        }
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {}
    }

    /**
     * Waits with no timeout; if the waiting thread is interrupted, the wait is abandoned and the
     * interrupt flag is set again so the caller can see it.
     */
    private static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Takes effect on the sender's next frame, which is zeroed but still sent, so the sent count
     * keeps rising while muted.
     */
    public void setMuted(boolean muted) {
        this.isMuted = muted;
    }

    public boolean isMuted() {
        return isMuted;
    }

    /**
     * Also switches the audio mode to in-communication, which stopCall later sets back to normal;
     * audio-service failures are ignored.
     */
    public void setSpeakerphone(boolean on) {
        this.isSpeakerphone = on;
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(on);
            }
        } catch (Exception ignored) {}
    }

    public boolean isSpeakerphone() {
        return isSpeakerphone;
    }

    /**
     * Builds the sender and receiver threads and starts them only after both are assigned, so
     * stopCall can join either one.
     */
    private void startAudioThreads() {
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioRecord recorder = null;
                try {
                    int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // The buffer is at least two frames (640 bytes), even when the platform
                    // minimum is smaller.
                    minBuf = Math.max(minBuf, FRAME_BYTES * 2);

                    try {
                        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf);
                        // A recorder that does not initialise, or whose construction throws,
                        // leaves recorder null, and the loop then sends the test tone instead.
                        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                            recorder.startRecording();
                        } else {
                            recorder.release();
                            recorder = null;
                        }
                    } catch (Exception e) {
                        recorder = null;
                    }

                    byte[] audioBuffer = new byte[FRAME_BYTES];
                    byte[] rtpPacket = new byte[RTP_HEADER_SIZE + FRAME_BYTES];

                    // 440 Hz tone: angleIncrement = 2π·440/8000 ≈ 0.3456 rad per sample; the phase
                    // carries across frames, so the wave stays continuous from one frame to the
                    // next.
                    double sineAngle = 0;
                    double freq = 440.0;
                    double angleIncrement = 2.0 * Math.PI * freq / SAMPLE_RATE;

                    while (isRunning && !Thread.currentThread().isInterrupted()) {
                        int read = 0;
                        if (recorder != null) {
                            read = recorder.read(audioBuffer, 0, FRAME_BYTES);
                        }

                        if (read < FRAME_BYTES) {
                            // Sine wave test generator when the mic is unavailable or delivers a short frame
                            for (int i = 0; i < SAMPLES_PER_FRAME; i++) {
                                // Amplitude 6000 of 32767; calculateRms gives 6000/√2/10000 ≈ 0.42
                                // for this tone. A short read is overwritten in full by the tone.
                                short val = (short) (Math.sin(sineAngle) * 6000.0);
                                sineAngle += angleIncrement;
                                if (sineAngle > 2.0 * Math.PI) {
                                    sineAngle -= 2.0 * Math.PI;
                                }
                                // Low byte first, matching ENCODING_PCM_16BIT and the decoding in
                                // calculateRms.
                                audioBuffer[i * 2] = (byte) (val & 0xFF);
                                audioBuffer[i * 2 + 1] = (byte) ((val >> 8) & 0xFF);
                            }
                            try {
                                // Paces generated frames at one per 20 ms, since there is no
                                // recorder read to block on.
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }

                        // Silence replaces the frame after capture, so the microphone stays open
                        // and the reported mic level drops to 0.
                        if (isMuted) {
                            for (int i = 0; i < FRAME_BYTES; i++) {
                                audioBuffer[i] = 0;
                            }
                        }

                        float level = calculateRms(audioBuffer, FRAME_BYTES);

                        buildRtpHeader(rtpPacket);
                        System.arraycopy(audioBuffer, 0, rtpPacket, RTP_HEADER_SIZE, FRAME_BYTES);

                        // Falls back to resolving remoteHost on each frame while no active target
                        // is set.
                        InetAddress target = (activeSendAddr != null) ? activeSendAddr : InetAddress.getByName(remoteHost);
                        int targetPort = (activeSendPort > 0) ? activeSendPort : remotePort;

                        DatagramPacket packet = new DatagramPacket(rtpPacket, rtpPacket.length, target, targetPort);
                        // A null or closed socket skips the send, but the loop goes on and still
                        // posts stats.
                        if (socket != null && !socket.isClosed()) {
                            socket.send(packet);
                            packetsSent++;
                        }

                        // A negative speaker level tells postStats to keep the last one; this
                        // posts one update per frame, about 50 a second.
                        postStats(level, -1.0f);
                    }
                } catch (Exception e) {
                    // Errors are reported only while a call is running, not those raised during
                    // shutdown.
                    if (isRunning) postError("RTP Send error: " + e.getMessage());
                } finally {
                    // Releasing the recorder here frees the microphone for the next call once
                    // stopCall's join returns.
                    if (recorder != null) {
                        try {
                            recorder.stop();
                            recorder.release();
                        } catch (Exception ignored) {}
                    }
                }
            }
        });
        recordThread.setName("RtpSenderThread");

        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioTrack track = null;
                try {
                    int minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // The playback buffer holds at least four frames (1280 bytes).
                    minBuf = Math.max(minBuf, FRAME_BYTES * 4);

                    track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            minBuf, AudioTrack.MODE_STREAM);

                    // A track that does not initialise is never played, and the writes below are
                    // then skipped because its play state is not playing.
                    if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                        track.play();
                    }

                    // 1500 bytes holds a 12-byte header and a 320-byte frame with room to spare;
                    // longer datagrams are cut to this size by receive.
                    byte[] receiveBuffer = new byte[1500];
                    DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);

                    while (isRunning && !Thread.currentThread().isInterrupted()) {
                        if (socket == null || socket.isClosed()) break;
                        
                        // Blocks here for at most 100 ms, so that the loop sees stopCall; closing
                        // the socket throws, and that exception ends the loop.
                        socket.setSoTimeout(100);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            continue;
                        }

                        // Packets from any other address are dropped before they can redirect
                        // sending; the port is not checked.
                        if (!isExpectedPeer(packet.getAddress())) continue;

                        // Learn the peer's actual endpoint from each received packet and send there from now on
                        if (!isLoopback && packet.getAddress() != null) {
                            // This runs before the punch-packet check, so the peer's punch packets
                            // alone already redirect sending.
                            activeSendAddr = packet.getAddress();
                            activeSendPort = packet.getPort();
                            // Compares the numeric form of the source address with
                            // remotePublicHost as it was given to startCall.
                            if (packet.getAddress().getHostAddress().equals(remotePublicHost)) {
                                activeEndpointType = "NAT Traversed (Public)";
                            } else {
                                activeEndpointType = "Direct LAN / Reflexive";
                            }
                        }

                        int length = packet.getLength();
                        // Header-only packets are dropped, and so are the peer's punch packets,
                        // whose payload is the marker text and not audio.
                        if (length <= RTP_HEADER_SIZE || new String(receiveBuffer, RTP_HEADER_SIZE, length - RTP_HEADER_SIZE, "UTF-8").equals(PUNCH_MARKER)) continue;

                        // Only audio packets are counted; punches and header-only packets are not.
                        packetsReceived++;

                        // The payload size is whatever arrived, not a fixed 320; for example a
                        // 332-byte datagram gives 320 bytes of audio.
                        int payloadSize = length - RTP_HEADER_SIZE;
                        byte[] audioPayload = new byte[payloadSize];
                        System.arraycopy(receiveBuffer, RTP_HEADER_SIZE, audioPayload, 0, payloadSize);

                        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            track.write(audioPayload, 0, payloadSize);
                        }

                        float level = calculateRms(audioPayload, payloadSize);
                        // A negative mic level keeps the last one, so this update changes only the
                        // speaker side.
                        postStats(-1.0f, level);
                    }
                } catch (Exception e) {
                    if (isRunning) postError("RTP Receive error: " + e.getMessage());
                } finally {
                    if (track != null) {
                        try {
                            track.stop();
                            track.release();
                        } catch (Exception ignored) {}
                    }
                }
            }
        });
        playThread.setName("RtpReceiverThread");

        recordThread.start();
        playThread.start();
    }

    /**
     * In loopback any loopback source is accepted; otherwise only the resolved public or LAN
     * address of the peer, on any port.
     */
    private boolean isExpectedPeer(InetAddress addr) {
        if (addr == null) return false;
        if (isLoopback) return addr.isLoopbackAddress();
        return addr.equals(expectedPublicAddr) || addr.equals(expectedLanAddr);
    }

    /**
     * 0x80 sets version 2 with no padding, extension or CSRCs, and 0x00 clears the marker with
     * payload type 0. The sequence wraps at 16 bits (65535 is followed by 0), and the timestamp
     * wraps through int overflow.
     */
    private void buildRtpHeader(byte[] packet) {
        packet[0] = (byte) 0x80;
        packet[1] = (byte) 0x00;

        packet[2] = (byte) ((sequenceNumber >> 8) & 0xFF);
        packet[3] = (byte) (sequenceNumber & 0xFF);
        sequenceNumber = (sequenceNumber + 1) & 0xFFFF;

        packet[4] = (byte) ((timestamp >> 24) & 0xFF);
        packet[5] = (byte) ((timestamp >> 16) & 0xFF);
        packet[6] = (byte) ((timestamp >> 8) & 0xFF);
        packet[7] = (byte) (timestamp & 0xFF);
        timestamp += SAMPLES_PER_FRAME;

        packet[8] = (byte) ((ssrc >> 24) & 0xFF);
        packet[9] = (byte) ((ssrc >> 16) & 0xFF);
        packet[10] = (byte) ((ssrc >> 8) & 0xFF);
        packet[11] = (byte) (ssrc & 0xFF);
    }

    /**
     * Decodes size/2 little-endian samples (low byte masked, high byte sign-extended) and scales
     * the RMS so that 10000 or more reads as 1.0; an all-zero muted frame gives 0, and a size of 0
     * or 1 returns 0.
     */
    private float calculateRms(byte[] buffer, int size) {
        int samples = size / 2;
        if (samples == 0) return 0;
        long sumSquare = 0;
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((buffer[i * 2] & 0xFF) | (buffer[i * 2 + 1] << 8));
            sumSquare += (long) sample * sample;
        }
        double avg = sumSquare / (double) samples;
        double rms = Math.sqrt(avg);
        return (float) Math.min(1.0, Math.max(0.0, rms / 10000.0));
    }

    /**
     * Copies every value into finals before posting, so the main thread renders one consistent
     * snapshot even while the audio threads keep changing the fields.
     */
    private void postStats(final float micLevel, final float spkLevel) {
        if (micLevel >= 0) lastMicLevel = micLevel;
        if (spkLevel >= 0) lastSpkLevel = spkLevel;

        final float fMic = lastMicLevel;
        final float fSpk = lastSpkLevel;
        final long sent = packetsSent;
        final long rcvd = packetsReceived;
        final int punches = holePunchPacketsSent;
        final String epType = activeEndpointType;
        // Shows the learned target, or the configured public endpoint while no target is set.
        final String dest = (activeSendAddr != null) ? activeSendAddr.getHostAddress() + ":" + activeSendPort : remotePublicHost + ":" + remotePublicPort;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLevels(fMic, fSpk);
                    
                    String infoText = "NAT Traversal: " + epType + " (" + dest + ")\n" +
                                      "Pinhole Punches: " + punches + " pkts | Sent: " + sent + " | Rcvd: " + rcvd;
                    listener.onStats(sent, rcvd, infoText);
                }
            }
        });
    }

    /**
     * Posted like the stats, so onError also runs on the main thread.
     */
    private void postError(final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(error);
            }
        });
    }

    /**
     * stopCall joins every thread first, so none is still using the socket when it closes;
     * getSocket also rebinds afterwards.
     */
    public void release() {
        stopCall();
        // A later startCall opens a new socket.
        if (socket != null && !socket.isClosed()) {
            socket.close();
            socket = null;
        }
    }
}
