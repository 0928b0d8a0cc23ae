/*
 * WebSocket server built on the Java-WebSocket library. It tracks each open socket as a Connection
 * tagged with its remote IP, tells ConnectionListeners when one opens or closes, and turns every
 * non-empty binary message into a Frame handed to FrameListeners and then to FrameCollectors.
 * Outgoing bytes go either to all connections or only to those from one IP. Callbacks arrive on
 * the library's threads while callers send and register from other threads, so the listener lists
 * are copy-on-write and the connection set is synchronized and copied before each loop.
 */
package com.rallero.ble.ws;

import android.text.TextUtils;

import ble.log.BleLog;
import com.rallero.ble.Utils;
import com.rallero.ble.frame.FrameCollector;
import com.rallero.ble.frame.FrameListener;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class WsServer extends WebSocketServer {

    private static final String TAG = "WsServer";

    /**
     * Equality is object identity, so two sockets from the same IP are separate entries;
     * findConnection matches on the WebSocket reference, not the IP.
     */
    public static class Connection {

        private final WebSocket webSocket;
        private final String remoteIp;

        Connection(WebSocket webSocket, String remoteIp) {
            this.webSocket = webSocket;
            this.remoteIp = remoteIp;
        }

        public String getRemoteIp() {
            return remoteIp;
        }

        public WebSocket getWebSocket() {
            return webSocket;
        }
    }

    public static class Frame {

        private final String remoteIp;
        private final byte[] payload;

        public Frame(String remoteIp, byte[] payload) {
            this.remoteIp = remoteIp;
            // A null payload becomes an empty array, so getPayload never returns null.
            this.payload = payload != null ? payload : new byte[0];
        }

        public byte[] getPayload() {
            return payload;
        }

        public String getRemoteIp() {
            return remoteIp;
        }
    }

    public interface ConnectionListener {

        void onConnected(Connection connection);

        void onDisconnected(Connection connection);
    }

    /**
     * Copying this set into an ArrayList takes its lock once, during toArray, so loops run over a
     * snapshot instead of iterating while other threads add or remove entries.
     */
    private final Set<Connection> connections =
            Collections.synchronizedSet(new HashSet<Connection>());

    private final List<ConnectionListener> connectionListeners;
    private final List<FrameCollector<Frame>> collectors;
    private final List<FrameListener<Frame>> listeners;

    public WsServer(int port) {
        super(new InetSocketAddress(port));
        // Lets the port be bound again right after an earlier server on it has closed.
        setReuseAddr(true);
        this.connectionListeners = new CopyOnWriteArrayList<>();
        this.collectors = new CopyOnWriteArrayList<>();
        this.listeners = new CopyOnWriteArrayList<>();
        // Sets the library's lost-connection check interval to 100 seconds.
        setConnectionLostTimeout(100);
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void addFrameCollector(FrameCollector<Frame> collector) {
        collectors.add(collector);
    }

    public void addFrameListener(FrameListener<Frame> listener) {
        listeners.add(listener);
    }

    /**
     * Same as send with an empty IP: every registered connection gets the bytes.
     */
    public void broadcast(byte[] data) {
        List<Connection> snapshot = new ArrayList<>(connections);
        for (Connection connection : snapshot) {
            sendSafely(connection, data);
        }
    }

    private void dispatchFrame(Frame frame) {
        // Listeners run before collectors, on the thread that delivered the message; an exception
        // from either propagates out of onMessage and skips the remaining ones.
        for (FrameListener<Frame> listener : listeners) {
            listener.processFrame(frame);
        }
        for (FrameCollector<Frame> collector : collectors) {
            collector.processFrame(frame);
        }
    }

    private Connection findConnection(WebSocket socket) {
        for (Connection connection : new ArrayList<>(connections)) {
            if (connection.getWebSocket() == socket) {
                return connection;
            }
        }
        return null;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        BleLog.debug(TAG, "⚠️ WS 断开: " + reason);
        // Only sockets that went through onOpen are found. A close for an unknown socket is logged
        // but raises no onDisconnected, and a second close for the same socket finds nothing.
        Connection connection = findConnection(conn);
        if (connection != null) {
            connections.remove(connection);
            for (ConnectionListener listener : connectionListeners) {
                listener.onDisconnected(connection);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        String ip = "unknown";
        // conn can be null for errors not tied to one socket, hence the unknown fallback.
        if (conn != null && conn.getRemoteSocketAddress() != null) {
            ip = conn.getRemoteSocketAddress().getAddress().getHostAddress();
        }
        BleLog.error(TAG, "❌ WS 异常 [" + ip + "]: " + (ex != null ? ex.getMessage() : "unknown"), ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Text messages are only logged and never reach listeners or collectors.
        BleLog.debug(TAG, "📩 收到文本消息: " + message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        if (message == null || message.remaining() == 0) {
            BleLog.warn(TAG, "Ignored empty WS frame");
            return;
        }
        // remaining() limits the copy to the unread part, so a buffer whose position has already
        // moved copies only the rest.
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        BleLog.debug(TAG, "📩 收到消息: " + Utils.hexByteToHexString(bytes));
        String remoteIp = conn.getRemoteSocketAddress().getAddress().getHostAddress();
        dispatchFrame(new Frame(remoteIp, bytes));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String ip = conn.getRemoteSocketAddress().getAddress().getHostAddress();
        BleLog.debug(TAG, "🛰 WS 连接: " + ip);
        Connection connection = new Connection(conn, ip);
        // The connection is registered before listeners are told, so a listener can already send
        // to it from onConnected.
        connections.add(connection);
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnected(connection);
        }
    }

    @Override
    public void onStart() {
        BleLog.debug(TAG, "WebSocket server started on port " + getPort());
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void removeFrameCollector(FrameCollector<Frame> collector) {
        collectors.remove(collector);
    }

    public void removeFrameListener(FrameListener<Frame> listener) {
        listeners.remove(listener);
    }

    public void send(String remoteIp, byte[] data) {
        List<Connection> snapshot = new ArrayList<>(connections);
        for (Connection connection : snapshot) {
            // A null or empty remoteIp matches every connection; otherwise each connection from
            // that IP is sent to, not just the first.
            if (!TextUtils.isEmpty(remoteIp)
                    && !connection.getRemoteIp().equals(remoteIp)) {
                continue;
            }
            sendSafely(connection, data);
        }
    }

    private void sendSafely(Connection connection, byte[] data) {
        // Catching Throwable keeps one failing socket from stopping the loop in send or broadcast
        // over the remaining connections.
        try {
            connection.getWebSocket().send(data);
        } catch (Throwable t) {
            BleLog.error(TAG, "发送异常 [" + connection.getRemoteIp() + "]: " + t.getMessage(), t);
        }
    }
}
