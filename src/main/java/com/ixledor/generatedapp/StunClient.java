/*
 * Finds the public address and port a NAT maps to a UDP socket by sending a STUN Binding Request
 * to each listed server in turn and reading the mapped address from the first valid reply.
 * querySync does the blocking work on the caller's socket or on a temporary one, saving and
 * restoring its timeout. discover runs querySync on a background thread and posts the StunResult
 * to the main thread. buildBindingRequest makes a fresh transaction ID per server, and
 * parseResponse accepts only a reply that echoes it. When every server fails, the result is filled
 * with the local interface address and port instead.
 */
package com.ixledor.generatedapp;

import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

/**
 * RFC 5389 Compliant STUN Client.
 * Discovers the device's public NAT-mapped endpoint (public IP address and port) 
 * by sending a Binding Request to public STUN servers (e.g. stun.l.google.com:19302 or stun.sipgate.net).
 */
public class StunClient {

    // Standard Google Public STUN servers
    public static final String DEFAULT_STUN_SERVER = "stun.l.google.com";
    /**
     * Used for every server except those matched by the name check in querySync, which go to 3478.
     */
    public static final int DEFAULT_STUN_PORT = 19302;

    // Public STUN servers, tried in order
    public static final String[] FALLBACK_STUN_SERVERS = {
        "stun.l.google.com",
        "stun1.l.google.com",
        "stun.cloudflare.com",
        "stun.sipgate.net"
    };

    // RFC 5389 Constants
    private static final int MAGIC_COOKIE = 0x2112A442;
    /**
     * Message types are compared as the whole first two header bytes, so a reply with any other
     * type is rejected.
     */
    private static final int BINDING_REQUEST = 0x0001;
    private static final int BINDING_RESPONSE = 0x0101;
    
    // Attributes
    private static final int ATTR_MAPPED_ADDRESS = 0x0001;
    private static final int ATTR_XOR_MAPPED_ADDRESS = 0x0020;

    /**
     * Result class containing STUN Binding Response details.
     */
    public static class StunResult {
        /**
         * These defaults stay in any result that a path leaves untouched; for example, a failure
         * to create a socket returns port 50004 with success false.
         */
        public boolean success = false;
        public String publicIp = "127.0.0.1";
        public int publicPort = 50004;
        /**
         * Replaced by "host:port" on success or by a fallback label on failure.
         */
        public String serverUsed = DEFAULT_STUN_SERVER;
        public long rttMs = 0;
        public String natType = "Unknown";
        public String message = "";

        /**
         * Success prints address, NAT label, round trip and server; failure prints only message.
         */
        @Override
        public String toString() {
            if (success) {
                return publicIp + ":" + publicPort + " (" + natType + ", " + rttMs + "ms via " + serverUsed + ")";
            }
            return "STUN failed: " + message;
        }
    }

    /**
     * discover invokes this on the main thread with exactly one result.
     */
    public interface StunCallback {
        void onComplete(StunResult result);
    }

    /**
     * Bound to the main looper, so every posted callback runs on the UI thread rather than the
     * discovery thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Asynchronously discover public endpoint via STUN Binding Request
     * Uses existing DatagramSocket if provided to match NAT port exactly.
     */
    public static void discover(final DatagramSocket socket, final StunCallback callback) {
        // querySync blocks for up to about 1.2 s per server plus DNS lookups, so it runs on its
        // own thread here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StunResult result = querySync(socket);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed; the query still runs and its result is
                        // dropped.
                        if (callback != null) {
                            callback.onComplete(result);
                        }
                    }
                });
            }
        }, "StunDiscoveryThread").start();
    }

    /**
     * Synchronous query against fallback public STUN servers.
     */
    public static StunResult querySync(DatagramSocket socket) {
        StunResult result = new StunResult();
        DatagramSocket activeSocket = socket;
        boolean closeSocketAfter = false;

        try {
            // Without a usable caller socket a temporary one is made; the mapping found then
            // belongs to that socket, which is closed before returning.
            if (activeSocket == null || activeSocket.isClosed()) {
                activeSocket = new DatagramSocket();
                closeSocketAfter = true;
            }
        } catch (Exception e) {
            result.success = false;
            result.message = "Failed to create local UDP socket: " + e.getMessage();
            // Only publicIp is set here; publicPort keeps its default of 50004.
            result.publicIp = RtpAudioEngine.getLocalIpAddress();
            return result;
        }

        // Saved so the caller's socket gets its own timeout back; if reading it fails, 0 (no
        // timeout) is restored instead.
        int originalTimeOut = 0;
        try {
            originalTimeOut = activeSocket.getSoTimeout();
        } catch (Exception ignored) {}
        boolean foundValid = false;

        // Iterate over servers
        for (String server : FALLBACK_STUN_SERVERS) {
            try {
                // Each receive waits at most 1200 ms, so four silent servers cost about 4.8 s plus
                // name lookups.
                activeSocket.setSoTimeout(1200);
                
                long startTime = System.currentTimeMillis();
                InetAddress inetAddress = InetAddress.getByName(server);
                int targetPort = DEFAULT_STUN_PORT;
                // Cloudflare and sipgate are queried on port 3478
                if (server.contains("cloudflare") || server.contains("sipgate")) {
                    targetPort = 3478;
                }

                // Build and send Binding Request
                byte[] request = buildBindingRequest();
                // Each server gets its own request with a new transaction ID, and the same array
                // is handed to parseResponse for comparison.
                DatagramPacket outPacket = new DatagramPacket(request, request.length, inetAddress, targetPort);
                activeSocket.send(outPacket);

                // Receive response
                byte[] buffer = new byte[512];
                DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);
                activeSocket.receive(inPacket);
                // startTime is taken before the DNS lookup, so the reported round trip includes
                // name resolution.
                long rtt = System.currentTimeMillis() - startTime;

                // Parse response
                if (inetAddress.equals(inPacket.getAddress()) && inPacket.getPort() == targetPort
                        && parseResponse(inPacket.getData(), inPacket.getLength(), request, result)) {
                    // Reached only when the packet came from the queried address and port and
                    // parsed; any other packet is consumed and the loop moves on to the next
                    // server without waiting again.
                    result.success = true;
                    result.serverUsed = server + ":" + targetPort;
                    result.rttMs = rtt;
                    result.natType = "RFC 5389 NAT Mapped";
                    result.message = "Public NAT Endpoint Discovered";
                    foundValid = true;
                    break;
                }
            } catch (SocketTimeoutException ste) {
                // Try next server
            } catch (Exception e) {
                // Try next server
            }
        }

        // Restore socket timeout
        try {
            activeSocket.setSoTimeout(originalTimeOut);
        } catch (Exception ignored) {}

        // Only a socket created here is closed; the caller's socket stays open for reuse.
        if (closeSocketAfter && !activeSocket.isClosed()) {
            activeSocket.close();
        }

        if (!foundValid) {
            // All STUN servers failed. Fallback to active local IP / standard LAN port
            result.success = false;
            result.publicIp = RtpAudioEngine.getLocalIpAddress();
            // Uses the caller's socket, not activeSocket, so a temporary socket's port is never
            // reported.
            result.publicPort = (socket != null && !socket.isClosed()) ? socket.getLocalPort() : 50004;
            result.serverUsed = "Local Fallback (Direct/LAN)";
            result.natType = "Direct LAN / Endpoint";
            result.message = "STUN server unreachable; using local interface";
        }

        return result;
    }

    /**
     * The 20-byte header has length 0 and no attributes; only bytes 8 to 19 differ between calls.
     */
    private static byte[] buildBindingRequest() {
        byte[] bytes = new byte[20];
        
        // 1. Message Type: Binding Request (0x0001)
        bytes[0] = (byte) ((BINDING_REQUEST >> 8) & 0xFF);
        bytes[1] = (byte) (BINDING_REQUEST & 0xFF);

        // 2. Message Length: 0 (No attributes)
        bytes[2] = 0x00;
        bytes[3] = 0x00;

        // 3. Magic Cookie: 0x2112A442
        bytes[4] = (byte) ((MAGIC_COOKIE >> 24) & 0xFF);
        bytes[5] = (byte) ((MAGIC_COOKIE >> 16) & 0xFF);
        bytes[6] = (byte) ((MAGIC_COOKIE >> 8) & 0xFF);
        bytes[7] = (byte) (MAGIC_COOKIE & 0xFF);

        // 4. Transaction ID: 12 random bytes
        SecureRandom random = new SecureRandom();
        byte[] tId = new byte[12];
        random.nextBytes(tId);
        System.arraycopy(tId, 0, bytes, 8, 12);

        return bytes;
    }

    /**
     * Returns true and sets publicIp and publicPort from the first IPv4 XOR-MAPPED-ADDRESS or
     * MAPPED-ADDRESS attribute, whichever comes first; result is left unchanged when it returns
     * false.
     */
    private static boolean parseResponse(byte[] buffer, int len, byte[] request, StunResult result) {
        if (len < 20) return false;

        // Check Message Type
        int msgType = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
        if (msgType != BINDING_RESPONSE) return false;

        // Check Magic Cookie
        int cookie = ((buffer[4] & 0xFF) << 24) | ((buffer[5] & 0xFF) << 16) | 
                     ((buffer[6] & 0xFF) << 8) | (buffer[7] & 0xFF);
        if (cookie != MAGIC_COOKIE) return false;

        // Check Transaction ID matches the request
        if (request == null || request.length < 20) return false;
        // Bytes 8 to 19 must equal those sent, so a reply to an earlier request or another sender
        // is refused.
        for (int i = 8; i < 20; i++) {
            if (buffer[i] != request[i]) return false;
        }

        // Set start offset to 20 (first attribute)
        int offset = 20;
        int msgLen = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
        // The declared body length is clipped to the bytes received, so a length field that
        // overstates the packet cannot push the walk past len.
        int endOffset = Math.min(20 + msgLen, len);

        // Iterate through attributes
        while (offset + 4 <= endOffset) {
            // Each attribute is a 4-byte type and length header followed by a value padded to a
            // 4-byte boundary, so attrLen 5 advances the offset by 4 + 8 = 12.
            int attrType = ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
            int attrLen = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
            offset += 4;

            // Stops at a truncated attribute; together with attrLen >= 8 below, it keeps reads at
            // offset+1 to offset+7 inside the packet.
            if (offset + attrLen > len) break;

            // XOR-MAPPED-ADDRESS
            if (attrType == ATTR_XOR_MAPPED_ADDRESS) {
                // Reserved byte (offset + 0) is zero
                int family = buffer[offset + 1] & 0xFF; // 0x01 is IPv4
                // Other families, such as IPv6 with family 0x02, fall through to padding and the
                // walk goes on.
                if (family == 0x01 && attrLen >= 8) {
                    int xPort = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
                    int xIp1 = (buffer[offset + 4] & 0xFF);
                    int xIp2 = (buffer[offset + 5] & 0xFF);
                    int xIp3 = (buffer[offset + 6] & 0xFF);
                    int xIp4 = (buffer[offset + 7] & 0xFF);

                    // Undo the XOR with the magic cookie
                    int port = xPort ^ (MAGIC_COOKIE >> 16);
                    // The port is XORed with the cookie's top 16 bits 0x2112 and each address byte
                    // with the matching cookie byte; for example, port 0xE1BA gives 0xC0A8 =
                    // 49320, and first byte 0xE1 ^ 0x21 gives 192.
                    int ip1 = xIp1 ^ ((MAGIC_COOKIE >> 24) & 0xFF);
                    int ip2 = xIp2 ^ ((MAGIC_COOKIE >> 16) & 0xFF);
                    int ip3 = xIp3 ^ ((MAGIC_COOKIE >> 8) & 0xFF);
                    int ip4 = xIp4 ^ (MAGIC_COOKIE & 0xFF);

                    result.publicIp = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
                    result.publicPort = port;
                    return true;
                }
            } 
            // Plain MAPPED-ADDRESS
            else if (attrType == ATTR_MAPPED_ADDRESS) {
                int family = buffer[offset + 1] & 0xFF; // 0x01 is IPv4
                if (family == 0x01 && attrLen >= 8) {
                    // This attribute carries the port and address without XOR, so they are read as
                    // sent.
                    int port = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
                    int ip1 = (buffer[offset + 4] & 0xFF);
                    int ip2 = (buffer[offset + 5] & 0xFF);
                    int ip3 = (buffer[offset + 6] & 0xFF);
                    int ip4 = (buffer[offset + 7] & 0xFF);

                    result.publicIp = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
                    result.publicPort = port;
                    return true;
                }
            }

            // Pad attribute length to 4-byte boundary
            offset += (attrLen + 3) & ~3;
        }

        // No IPv4 mapped address was found within the body, so querySync tries the next server.
        return false;
    }
}
