/*
 * Describes one peer in a UDP exchange: either the local app, built from its app id and name, or a
 * remote one parsed from a received '#'-separated announcement. The local unit binds a broadcast
 * socket and three receive sockets (state, input feedback, custom) through bindSocket. buildMsg
 * then advertises those ports in messages such as nbr_broadcast, nbr_connect or nbr_sync. A remote
 * unit keeps the ports it announced and sends to them through send sockets created on first use,
 * which updateSendSocket replaces when the ports change. equals and hashCode identify a unit by
 * address and app id, while getId and isEqualsClient use address and state port.
 */
package com.brisato.lib.controller;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.brisato.lib.utils.NetworkCore;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class ExchangeUnit {
    public static final String CHARSET = "UTF-8";
    /**
     * Holds the timestamp parsed from a message, or the one stamped by getMulticastMsg.
     */
    long timeStamp = 0L;
    long lastRevDataTime = 0L;
    long lastCheckPlayerTime = 0L;
    /**
     * getCurrentPlayer reads the lowest key of this map.
     */
    SparseArray clientStates = new SparseArray();
    boolean enable = true;
    private String addr;
    /**
     * Stays empty until a packet is parsed, then holds the message name (for example
     * nbr_broadcast), which isFromMsg compares against.
     */
    private String msgSource = "";
    private String appName;
    private String model;
    private String platform;
    private String appId;
    private String runningApp;
    private boolean driver = false;
    private ExClientState state = ExClientState.DISCONN;
    /**
     * For a remote unit, these are the ports it announced for its state, input-feedback and custom
     * receivers, and the send methods target them. The local constructor leaves them 0, because
     * buildMsg advertises the bound sockets' ports instead.
     */
    private int statePort = 0;
    private int inputFeedbackPort = 0;
    private int customPort = 0;
    /**
     * The receive sockets are bound by bindSocket and closed by closeBindSocket; the send sockets
     * below are created on first send.
     */
    DatagramSocket singleBroadcastSocket;
    DatagramSocket stateRevSocket;
    DatagramSocket inputFeedbackRevSocket;
    DatagramSocket customRevSocket;
    private DatagramSocket stateSendSocket;
    private DatagramSocket inputFeedbackSendSocket;
    private DatagramSocket customSendSocket;
    boolean fromUpdate = false;
    long lastCustomTime = 0L;
    long lastFeedbackTime = 0L;

    /**
     * Copies identity, state and announced ports but no sockets, player states, message source or
     * timestamps. The copy therefore opens its own send sockets when it first sends.
     */
    public ExchangeUnit(ExchangeUnit client) {
        this.addr = client.addr;
        this.appName = client.appName;
        this.model = client.model;
        this.appId = client.appId;
        this.driver = client.driver;
        this.lastCheckPlayerTime = client.lastCheckPlayerTime;
        this.lastRevDataTime = client.lastRevDataTime;
        this.platform = client.platform;
        this.state = client.state;
        this.runningApp = client.runningApp;
        this.fromUpdate = client.fromUpdate;
        this.customPort = client.customPort;
        this.inputFeedbackPort = client.inputFeedbackPort;
        this.statePort = client.statePort;
    }

    public ExchangeUnit(String addr, int port, String appName, String model) {
        this.addr = addr;
        this.statePort = port;
        this.appName = appName;
        this.model = model;
    }

    /**
     * Represents this device: the address is the current local IP, and the platform depends on the
     * OS check. The ports stay 0 until bindSocket runs.
     */
    public ExchangeUnit(String appId, String appName, boolean isDriver) {
        this.appId = appId;
        this.appName = appName;
        this.driver = isDriver;
        this.addr = NetworkCore.getLocalIp();
        this.platform = BrisatoCheckUtil.isBrisatoOS() ? "all-in-one" : "android";
    }

    /**
     * A null packet, null data, undecodable text or fewer than ten '#' fields leave every field at
     * its default. The one exception is fromUpdate, which is set before the length check.
     */
    public ExchangeUnit(DatagramPacket pack) {
        if (pack == null) {
            return;
        }

        if (pack.getData() == null) {
            return;
        }

        String msg = PacketUtil.getMsgString(pack);
        if (msg == null) {
            return;
        }
        if (msg.startsWith("nbr_sync")) {
            this.fromUpdate = true;
        }
        // buildMsg ends the text with '#', and split drops the trailing empty piece. So
        // "nbr_broadcast#Game#M1#1000#android#1#app.id#32637#32738#32839#" yields exactly ten
        // fields: appId "app.id", driver true, and ports 32637, 32738 and 32839.
        String[] msgArr = msg.split("#");
        // A parse failure stops at the first bad numeric field, leaving earlier fields filled and
        // later ones at defaults; the exception is only printed.
        try {
            if (msgArr.length >= 10) {
                // The address comes from the packet's sender, not from the message text.
                this.addr = pack.getAddress().getHostAddress();
                this.msgSource = msgArr[0].trim();
                this.appName = msgArr[1].trim();
                this.model = msgArr[2].trim();
                this.timeStamp = Long.parseLong(msgArr[3].trim());
                this.platform = msgArr[4].trim();
                this.driver = (Integer.parseInt(msgArr[5]) == 1);
                this.appId = msgArr[6];
                this.statePort = Integer.parseInt(msgArr[7]);
                this.inputFeedbackPort = Integer.parseInt(msgArr[8]);
                this.customPort = Integer.parseInt(msgArr[9]);
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until all three receive sockets exist, so bindSocket must run first. The
     * platform is recomputed on each call, and the model is the device's Build.MODEL rather than
     * the model field. The advertised ports are the receive sockets' local ports, so peers send
     * back to them.
     */
    private byte[] buildMsg(String msgName, long timeStamp) {
        if (stateRevSocket == null || inputFeedbackRevSocket == null || customRevSocket == null) {
            return null;
        }
        String platform = BrisatoCheckUtil.isBrisatoOS() ? "all-in-one" : "android";
        String msg = msgName + "#" + this.appName + "#" + Build.MODEL + "#" + timeStamp + "#" + platform + "#" + (this.driver ? "1" : "0") + "#" + this.appId + "#" + stateRevSocket.getLocalPort() + "#" + inputFeedbackRevSocket.getLocalPort() + "#" + customRevSocket.getLocalPort() + "#";
        try {
            return msg.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getUnitId(String address, int port) {
        return address + ":" + port;
    }

    public boolean bindSocket(boolean updater) {
        boolean result = false;
        // The broadcast socket tries port 32030 first and, if binding fails, retries on 32035 with
        // address reuse. Its outcome does not affect the return value; only the three receive
        // ranges do.
        if (this.singleBroadcastSocket == null || this.singleBroadcastSocket.isClosed()) {
            try {
                this.singleBroadcastSocket = new DatagramSocket(null);
                // Receives on this socket give up after 3 seconds with a timeout exception.
                this.singleBroadcastSocket.setSoTimeout(3000);
                this.singleBroadcastSocket.bind(new InetSocketAddress(32030));
                result = true;
            } catch (SocketException e) {
                this.singleBroadcastSocket.close();
            }

            if (!result) {
                try {
                    this.singleBroadcastSocket = new DatagramSocket(null);
                    this.singleBroadcastSocket.setReuseAddress(true);
                    this.singleBroadcastSocket.bind(new InetSocketAddress(32035));
                    this.singleBroadcastSocket.setSoTimeout(3000);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }

            Log.v("ExchangeUnit", "SINGLE BROADCAST PORT: " + getSingleBroadcastPort());
        }

        // Each receiver scans 100 ports from its base and stops at the first that binds. The
        // non-updater ranges are 32637–32736, 32738–32837 and 32839–32938, and the updater ranges
        // are the same plus 1000, so the two kinds of caller never contend for a port.
        if (this.stateRevSocket == null || !this.stateRevSocket.isBound() || this.stateRevSocket.isClosed()) {
            int statePortBase;
            if (updater) {
                statePortBase = 33637;
            } else {
                statePortBase = 32637;
            }

            int port = statePortBase;
            int maxPort = port + 100;

            for (; port < maxPort; ++port) {
                try {
                    this.stateRevSocket = new DatagramSocket(null);
                    this.stateRevSocket.bind(new InetSocketAddress(port));
                    break;
                } catch (SocketException e) {
                    // The failed socket is closed before the next port gets a fresh one.
                    this.stateRevSocket.close();
                }
            }

            // After a full failed scan the field holds the last, closed socket, so the next call
            // retries this range.
            if (port >= maxPort) {
                return false;
            }
        }

        // Sockets already bound and open are skipped, so calling bindSocket again rebinds only
        // what is missing or closed.
        if (this.inputFeedbackRevSocket == null || !this.inputFeedbackRevSocket.isBound() || this.inputFeedbackRevSocket.isClosed()) {

            int portBase;
            if (updater) {
                portBase = 33738;
            } else {
                portBase = 32738;
            }


            int port = portBase;
            int maxPort = port + 100;

            for (; port < maxPort; ++port) {
                try {
                    this.inputFeedbackRevSocket = new DatagramSocket(null);
                    this.inputFeedbackRevSocket.bind(new InetSocketAddress(port));
                    break;
                } catch (SocketException e) {
                    this.inputFeedbackRevSocket.close();
                }
            }

            // Returning here leaves the state socket bound; a later call reuses it and rescans
            // only this range.
            if (port >= maxPort) {
                return false;
            }
        }

        if (this.customRevSocket == null || !this.customRevSocket.isBound() || this.customRevSocket.isClosed()) {
            int portBase;
            if (updater) {
                portBase = 33839;
            } else {
                portBase = 32839;
            }


            int port = portBase;
            int maxPort = port + 100;

            for (; port < maxPort; ++port) {
                try {
                    this.customRevSocket = new DatagramSocket(null);
                    this.customRevSocket.bind(new InetSocketAddress(port));
                    break;
                } catch (SocketException e) {
                    this.customRevSocket.close();
                }
            }

            if (port >= maxPort) {
                return false;
            }
        }

        return true;
    }

    /**
     * The fields are nulled so bindSocket rebinds and the port getters return 0.
     */
    public void closeBindSocket() {
        if (this.singleBroadcastSocket != null) {
            this.singleBroadcastSocket.close();
            this.singleBroadcastSocket = null;
        }

        if (this.stateRevSocket != null) {
            this.stateRevSocket.close();
            this.stateRevSocket = null;
        }

        if (this.inputFeedbackRevSocket != null) {
            this.inputFeedbackRevSocket.close();
            this.inputFeedbackRevSocket = null;
        }

        if (this.customRevSocket != null) {
            this.customRevSocket.close();
            this.customRevSocket = null;
        }
    }

    /**
     * Nulling the fields makes the next send create a new socket.
     */
    public void closeSendSocket() {
        if (this.stateSendSocket != null) {
            this.stateSendSocket.close();
            this.stateSendSocket = null;
        }

        if (this.inputFeedbackSendSocket != null) {
            this.inputFeedbackSendSocket.close();
            this.inputFeedbackSendSocket = null;
        }

        if (this.customSendSocket != null) {
            this.customSendSocket.close();
            this.customSendSocket = null;
        }
    }

    /**
     * Compares only address and app id; ports, name and state are ignored, matching hashCode.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {
            ExchangeUnit other = (ExchangeUnit) obj;
            if (this.addr == null) {
                if (other.addr != null) {
                    return false;
                }
            } else if (!this.addr.equals(other.addr)) {
                return false;
            }

            if (this.appId == null) {
                if (other.appId != null) {
                    return false;
                }
            } else if (!this.appId.equals(other.appId)) {
                return false;
            }

            return true;
        }
    }

    public String getAddr() {
        return this.addr;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getAppName() {
        return this.appName;
    }

    /**
     * A driver gets a leading star, as in "*Game - M1"; otherwise the result is "Game - M1".
     */
    public String getClientInfo() {
        return (this.driver ? "*" : "") + this.appName + " - " + this.model;
    }

    public byte[] getClientInfoReq() {
        long currentTime = System.currentTimeMillis();
        return this.buildMsg("nbr_reqclient", currentTime);
    }

    public byte[] getCloseMsg() {
        long currentTime = System.currentTimeMillis();
        return this.buildMsg("nbr_close", currentTime);
    }

    public byte[] getConnReqMsg() {
        long currentTime = System.currentTimeMillis();
        return this.buildMsg("nbr_connect", currentTime);
    }

    /**
     * SparseArray keeps its keys sorted, so this is the lowest key, or -1 when the map is empty.
     */
    public int getCurrentPlayer() {
        return this.clientStates != null && this.clientStates.size() > 0 ? this.clientStates.keyAt(0) : -1;
    }

    public int getCustomRevPort() {
        return this.customRevSocket != null ? this.customRevSocket.getLocalPort() : 0;
    }

    /**
     * Unlike the other message builders, this takes its timestamp from the caller.
     */
    public byte[] getHostResMsg(long timeStamp) {
        return this.buildMsg("nbr_host", timeStamp);
    }

    /**
     * Has the same "addr:port" form as getUnitId, built from the state port.
     */
    public String getId() {
        return this.getAddr() + ":" + this.statePort;
    }

    public int getInputFeedbackRevPort() {
        return this.inputFeedbackRevSocket != null ? this.inputFeedbackRevSocket.getLocalPort() : 0;
    }

    public String getModel() {
        return this.model;
    }

    /**
     * The only builder that also stores its timestamp in the field.
     */
    public byte[] getMulticastMsg() {
        this.timeStamp = System.currentTimeMillis();
        return this.buildMsg("nbr_broadcast", this.timeStamp);
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getRunningApp() {
        return this.runningApp;
    }

    public int getSingleBroadcastPort() {
        return this.singleBroadcastSocket != null ? this.singleBroadcastSocket.getLocalPort() : 0;
    }

    public ExClientState getState() {
        return this.state;
    }

    public int getStatePort() {
        return this.statePort;
    }

    public int getStateRevPort() {
        return this.stateRevSocket != null ? this.stateRevSocket.getLocalPort() : 0;
    }

    public byte[] getSyncMsg() {
        long currentTime = System.currentTimeMillis();
        return this.buildMsg("nbr_sync", currentTime);
    }

    /**
     * Combines the same two fields as equals, so equal units hash alike.
     */
    public int hashCode() {
        int result = 1;
        result = 31 * result + (this.addr == null ? 0 : this.addr.hashCode());
        result = 31 * result + (this.appId == null ? 0 : this.appId.hashCode());
        return result;
    }

    public boolean isDriver() {
        return this.driver;
    }

    /**
     * Matches by address and state port, not by app id as equals does.
     */
    public boolean isEqualsClient(ExchangeUnit client) {
        return this.isEqualsClient(client.addr, client.statePort);
    }

    public boolean isEqualsClient(String addr, int port) {
        return TextUtils.equals(addr, this.addr) && this.statePort == port;
    }

    public boolean isFromMsg(String source) {
        return TextUtils.equals(this.msgSource, source);
    }

    /**
     * True only for the two listed app ids.
     */
    public boolean isBrisato() {
        return TextUtils.equals(this.appId, "com.brisato") || TextUtils.equals(this.appId, "com.brisato.play");
    }

    /**
     * A null message or address returns false without trying. Otherwise the address is resolved on
     * every call, and the first send creates an unbound socket on a system-chosen port. Any
     * failure, including resolution, is printed and returns false.
     */
    public boolean sendCustomData(byte[] msg) {
        boolean result = false;
        if (msg != null && this.addr != null) {
            DatagramSocket socket = this.customSendSocket;

            try {
                InetAddress target = InetAddress.getByName(this.addr);
                if (socket == null) {
                    socket = new DatagramSocket();
                    this.customSendSocket = socket;
                }

                DatagramPacket packet = new DatagramPacket(msg, msg.length, target, this.customPort);
                socket.send(packet);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Works like sendCustomData but targets the announced input-feedback port.
     */
    public boolean sendInputFeedbackData(byte[] msg) {
        boolean result = false;
        if (msg != null && this.addr != null) {
            DatagramSocket socket = this.inputFeedbackSendSocket;

            try {
                InetAddress target = InetAddress.getByName(this.addr);
                if (socket == null) {
                    socket = new DatagramSocket();
                    this.inputFeedbackSendSocket = socket;
                }

                DatagramPacket packet = new DatagramPacket(msg, msg.length, target, this.inputFeedbackPort);
                socket.send(packet);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Works like sendCustomData but targets the announced state port.
     */
    public boolean sendStateData(byte[] msg) {
        boolean result = false;
        if (msg != null && this.addr != null) {
            DatagramSocket socket = this.stateSendSocket;

            try {
                InetAddress target = InetAddress.getByName(this.addr);
                if (socket == null) {
                    socket = new DatagramSocket();
                    this.stateSendSocket = socket;
                }

                DatagramPacket packet = new DatagramPacket(msg, msg.length, target, this.statePort);
                socket.send(packet);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDriver(boolean driver) {
        this.driver = driver;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setRunningApp(String runningApp) {
        this.runningApp = runningApp;
    }

    public void setState(ExClientState state) {
        this.state = state;
    }

    public String toString() {
        return "ExchangeUnit [addr=" + this.addr
                + ", appName=" + this.appName
                + ", model=" + this.model
                + ", platform=" + this.platform
                + ", appId=" + this.appId
                + ", runningApp=" + this.runningApp
                + ", mTimeStamp=" + this.timeStamp
                + ", lastRevDataTime=" + this.lastRevDataTime
                + ", lastCheckPlayerTime=" + this.lastCheckPlayerTime
                + ", isDriver=" + this.driver
                + ", mClientState=" + this.clientStates
                + ", isEnable=" + this.enable
                + ", state=" + this.state
                + ", mInputFeedbackPort=" + this.inputFeedbackPort
                + ", mStatePort=" + this.statePort
                + ", mCustomPort=" + this.customPort
                + ", fromUpdate="
                + this.fromUpdate + ", lastCustomTime="
                + this.lastCustomTime + ", lastFeedbackTime="
                + this.lastFeedbackTime + "]";
    }

    /**
     * Copies only the descriptive fields; address, ports and sockets stay as they are, and
     * updateSendSocket handles port changes.
     */
    public void update(ExchangeUnit other) {
        this.appName = other.appName;
        this.appId = other.appId;
        this.model = other.model;
        this.platform = other.platform;
        this.driver = other.driver;
    }

    /**
     * For each announced port that changed, the old send socket is detached from its field and
     * then closed, so the next send builds a new one. A changed state port also changes the
     * results of getId and isEqualsClient.
     */
    public void updateSendSocket(ExchangeUnit clientInfo) {
        DatagramSocket delSocket;
        if (clientInfo.customPort != this.customPort) {
            delSocket = this.customSendSocket;
            this.customPort = clientInfo.customPort;
            this.customSendSocket = null;
            if (delSocket != null) {
                delSocket.close();
            }
        }

        if (clientInfo.inputFeedbackPort != this.inputFeedbackPort) {
            delSocket = this.inputFeedbackSendSocket;
            this.inputFeedbackPort = clientInfo.inputFeedbackPort;
            this.inputFeedbackSendSocket = null;
            if (delSocket != null) {
                delSocket.close();
            }
        }

        if (clientInfo.statePort != this.statePort) {
            delSocket = this.stateSendSocket;
            this.statePort = clientInfo.statePort;
            this.stateSendSocket = null;
            if (delSocket != null) {
                delSocket.close();
            }
        }
    }

    /**
     * Every unit starts in DISCONN; only setState or the copy constructor sets another value.
     */
    public static enum ExClientState {
        DISCONN,
        CONNECT
    }
}
