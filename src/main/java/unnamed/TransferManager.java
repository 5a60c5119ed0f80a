package unnamed;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The transfer engine. The receiver hosts: its server listens on the port of the system property
 * "transfer.port" (52888 unless set); a sender connects to its Wi-Fi gateway there. Each frame on a
 * link is a 4-byte length and a UTF-8 JSON header {"t": type, ...}; a "file" header is followed by
 * its "size" raw bytes. Types: hello, invite, accept, reject {code}, text, file, req, list, join.
 * Received files land in the folder of "transfer.dir" (TShare on the external storage unless set).
 * <p>
 * TransferProgressEvent types: 4 an item's progress, 5 an item done, 6 all transfers over, 7 a peer
 * refused (TransferEvent.Info), 9 a peer asks to join, 10 a file to show and dispatch (PeerMessage),
 * 12 a peer linked (TransferEvent.Info), 13 connecting failed, 14 an item failed, 19 sending began.
 */
public class TransferManager {
    /**
     * Sent as "v" in every peer header; a peer with another value is refused with code 3.
     */
    static final int VERSION = 2;
    /**
     * Created on first use by getInstance.
     */
    private static TransferManager instance;

    public Callback callback;
    public PeerCallback peerCallback;
    /** The peers in the session with this device, each over its own link. */
    public final ArrayList<Peer> peers = new ArrayList<>();
    /** The session's other devices; a member's side reaches those beyond the host through it. */
    public final ArrayList<Peer> devices = new ArrayList<>();
    public final ArrayList<FileInfo> pendingFiles = new ArrayList<>();
    /** More than one sender may join: this device hosts, or its host has told of others. */
    public boolean groupMode;
    public boolean hosting;
    /** 4 while the host's user invites friends: joins are refused meanwhile. */
    public int hostState;
    /** The devices in the session, this one included. */
    public int peerCount = 1;
    /**
     * Held softly, so the name may be gone when read.
     */
    public SoftReference<String> lastSsid;
    public long sentBytes;
    public long receivedBytes;
    public long elapsedTime;
    /**
     * Copy-on-write because reader threads (route, receive) walk it while the main thread adds and
     * removes links.
     */
    private final CopyOnWriteArrayList<Peer> links = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Counts the items being moved; it is raised and lowered from reader, writer and main threads.
     */
    private final AtomicInteger transfers = new AtomicInteger();
    private boolean active;
    /**
     * Starts out true, so a fresh host accepts joins.
     */
    private boolean discovering = true;
    private boolean broadcasting;
    /**
     * Cleared by an "accept" frame or by clearInvite.
     */
    private Peer invited;
    private ServerSocket server;
    /**
     * Shared by every copy, so speed is reported at most once per 500 ms in all.
     */
    private long lastSpeedTime;

    public static synchronized TransferManager getInstance() {
        if (instance == null) {
            instance = new TransferManager();
        }
        return instance;
    }

    public void start() {
        // Registers only once: EventBus throws when the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
        try {
            if (server != null) {
                // Closing the server makes accept throw, which ends the "transfer-server" thread.
                server.close();
            }
        } catch (IOException e) {
            // already closed
        }
        server = null;
        hosting = false;
        groupMode = false;
        // Each link's loss is then reported through closed() on the main thread.
        for (Peer peer : links) {
            disconnect(peer);
        }
    }

    /** Listens for senders; called once the hotspot is up. */
    public synchronized void startServer() throws IOException {
        // At most one server is started; later calls do nothing.
        if (server != null) {
            return;
        }
        final ServerSocket socket = new ServerSocket();
        // Must be set before bind, so a restart can take the port while the old socket still
        // lingers in TIME_WAIT.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port()));
        server = socket;
        hosting = true;
        groupMode = true;
        new Thread(() -> {
            try {
                while (true) {
                    // Each accepted socket gets a blank peer; the first frame, its hello, fills it
                    // in.
                    new Channel(new Peer(), socket.accept());
                }
            } catch (IOException e) {
                // the server was closed
            }
        }, "transfer-server").start();
    }

    /** Links to the peer whose network this device joined; keep: its loss is to be reported. */
    public void connect(Peer peer, boolean keep) {
        peer.keepConnection = keep;
        // A peer that already has a channel does not get a second one.
        if (peer.channel == null) {
            new Channel(peer, null);
        }
    }

    public void disconnect(Peer peer) {
        // The linked instance is the one whose channel is closed.
        peer = findPeer(peer);
        // Cleared first so closed() treats the loss as deliberate and does not report it.
        peer.keepConnection = false;
        if (peer.channel != null) {
            peer.channel.close();
        }
    }

    public void resetSession() {
        for (Peer peer : links) {
            disconnect(peer);
        }
        peers.clear();
        devices.clear();
        peerCount = 1;
        invited = null;
        broadcasting = false;
        // A device that still hosts stays in group mode; any other device leaves it.
        groupMode = hosting;
        // Also resets hostState to 0.
        setDiscovering(true);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** While not discovering, a host refuses joins as busy; discovering again ends the host's invite state. */
    public void setDiscovering(boolean discovering) {
        this.discovering = discovering;
        if (discovering) {
            hostState = 0;
        }
    }

    /** A host that broadcasts tells its members who is in the group, now and on each change. */
    public void setBroadcasting(boolean broadcasting) {
        this.broadcasting = broadcasting;
        // Only a host sends lists; a member can still hold the flag without sending.
        if (broadcasting && hosting) {
            for (Peer peer : peers) {
                // The host puts itself first, then every device except the one receiving the list.
                // With devices A, B and C, A gets [host, B, C].
                JSONArray list = new JSONArray().put(info(null));
                for (Peer device : devices) {
                    if (device != peer) {
                        list.put(info(device));
                    }
                }
                peer.channel.send(json("t", "list", "peers", list), null);
            }
        }
    }

    public boolean isConnected(Peer peer) {
        for (Peer link : links) {
            if (Peer.isSame(link, peer)) {
                return true;
            }
        }
        return false;
    }

    public boolean isTransferring() {
        return transfers.get() > 0;
    }

    /** The known peer with the same id, else the one given. */
    public Peer findPeer(Peer peer) {
        for (Peer known : links) {
            if (Peer.isSame(known, peer)) {
                return known;
            }
        }
        for (Peer known : devices) {
            if (Peer.isSame(known, peer)) {
                return known;
            }
        }
        return peer;
    }

    /** Adds a peer to the session, or gives the one already in it. */
    public Peer addPeer(Peer peer) {
        for (Peer known : peers) {
            if (Peer.isSame(known, peer)) {
                return known;
            }
        }
        peers.add(peer);
        return peer;
    }

    /** A device takes part in the session: files can go to it and its app list can be asked for. */
    public void join(Peer peer) {
        if (!devices.contains(peer)) {
            devices.add(peer);
            // Two devices plus this one give 3.
            peerCount = devices.size() + 1;
            // Only peers that support app sharing trigger the app-list event.
            if (PeerCheck.supportsAppShare(peer)) {
                postEvent(new FriendAppEvent(peer, -1));
            }
        }
    }

    /** The host's member list: devices become those in it. */
    public void updateDevices(ArrayList<Peer> list) {
        // Devices missing from the host's list are dropped; the new ones join through join(),
        // which avoids duplicates.
        devices.retainAll(list);
        for (Peer peer : list) {
            join(peer);
        }
        peerCount = devices.size() + 1;
        // Outside hosting, group mode means at least two other devices.
        groupMode = hosting || devices.size() > 1;
    }

    /** Asks a linked peer to take this device into its session. */
    public void invite(Peer peer) {
        peer.inviting = true;
        invited = peer;
        peer.channel.send(json("t", "invite"), null);
    }

    /** The invited peer refused: its link goes. */
    public void clearInvite() {
        if (invited != null) {
            disconnect(invited);
            invited = null;
        }
    }

    public void accept(Peer peer) {
        peer.accepted = true;
        peer.keepConnection = true;
        peer.channel.send(json("t", "accept"), null);
        postEvent(new PeerConnectedEvent(peer));
    }

    public static void registerCallback(Peer peer, ConnectionCallback callback) {
        peer.linkCallback = callback;
        if (peer.channel != null) {
            callback.onLinkUp();
        }
    }

    public void postEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    /** A chat line to one peer, or to every peer of the session; from null is this device. */
    public void sendText(String text, Peer to, Peer from) {
        JSONObject header = json("t", "text", "text", text, "from", info(from));
        for (Peer peer : peers) {
            // The target is matched by identity, not by id; a null target reaches every peer.
            if (to == null || peer == to) {
                peer.channel.send(header, null);
            }
        }
    }

    /** A host passes a member's chat line on to the other members. */
    public void sendReply(TransferItem item, Peer sender) {
        if (hosting) {
            // The line is not sent back to the peer who wrote it, and it keeps that peer as
            // "from".
            for (Peer peer : new ArrayList<>(peers)) {
                if (!Peer.isSame(peer, sender)) {
                    sendText(item.text.toString(), peer, sender);
                }
            }
        }
    }

    /** Sends an app-list request to its target, through the host when it has no link to it. */
    public void sendRequest(ChatMessage message) {
        // Sends nothing when no route exists.
        Peer via = route(message.target);
        if (via != null) {
            via.sendRequest(message);
        }
    }

    public void addFiles(ArrayList<FileInfo> files) {
        pendingFiles.addAll(files);
    }

    public void sendFilesTo(Context context, Peer peer) {
        ArrayList<Peer> to = new ArrayList<>();
        to.add(peer);
        sendFilesToAll(context, to);
    }

    /** Offers the pending files to each peer: each becomes a row, then is dispatched. */
    public void sendFilesToAll(Context context, ArrayList<Peer> to) {
        ArrayList<FileInfo> files = new ArrayList<>(pendingFiles);
        // Cleared before offering, so files added meanwhile wait for the next send.
        pendingFiles.clear();
        for (Peer peer : to) {
            for (FileInfo file : files) {
                offer(peer, file, null);
            }
        }
    }

    void offer(Peer to, FileInfo file, String path) {
        // Only posts the row (event 10); the bytes go out when the shown row comes back through
        // dispatchMessage.
        postEvent(new TransferProgressEvent(10, new PeerMessage(to, to, new TransferItem(file, true, file.file.length()), path)));
    }

    /** Sends an offered file, once its row is shown, to the peer (through the host when not linked). */
    public void dispatchMessage(Peer to, BaseMessage message) {
        // Received rows are also posted as PeerMessages, but they are not outgoing, so they stop
        // here.
        if (!(message instanceof PeerMessage) || !((PeerMessage) message).item.outgoing) {
            return;
        }
        TransferItem item = ((PeerMessage) message).item;
        Peer via = route(to);
        // Counted before the route check, so the ended() below balances the count even when
        // nothing is sent.
        started();
        if (via == null) {
            ended(item, false);
            return;
        }
        // "to" names the final target by id, so a host can pass the file on to it.
        via.channel.send(json("t", "file", "from", info(null), "to", to.id, "name", item.fileInfo.name, "size", item.size), item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PeerJoinEvent event) {
        // The host tells each of its other peers of the change, but not the peer the event is
        // about.
        if (hosting) {
            for (Peer peer : peers) {
                if (peer != event.peer) {
                    peer.channel.send(json("t", "join", "type", event.type, "peer", info(event.peer)), null);
                }
            }
        }
    }

    /**
     * Prefers a direct link to the peer, then the link to a group owner; gives null when there is
     * neither.
     */
    private Peer route(Peer to) {
        for (Peer link : links) {
            if (Peer.isSame(link, to)) {
                return link;
            }
        }
        for (Peer link : links) {
            if (link.groupOwner) {
                return link;
            }
        }
        return null;
    }

    /**
     * Checks run in a fixed order, so an old version is reported before any other refusal. The
     * codes match RejectReason; 0 means the user is asked.
     */
    private int rejectCode(Peer peer) {
        if (peer.version != VERSION) {
            return 3;
        }
        if (!active) {
            return 1;
        }
        if (hostState == 4) {
            return 2;
        }
        if (!discovering) {
            return 4;
        }
        return TransferState.getMode() == 3 && !groupMode ? 5 : 0;
    }

    private static int port() {
        // Falls back to 52888 when the property is absent or not a number.
        return Integer.getInteger("transfer.port", 52888);
    }

    private static String myId() {
        return AccountHelper.getDeviceId(AppContext.get());
    }

    /**
     * Takes arguments as key, value, key, value; a key without a value throws. A repeated key
     * keeps the last value.
     */
    static JSONObject json(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return new JSONObject(map);
    }

    /** A peer as the wire tells it; null is this device. */
    private static JSONObject info(Peer peer) {
        // A null peer means this device, described from the user's settings.
        Context context = AppContext.get();
        return peer == null ? json("id", myId(), "name", UserPrefs.getUserName(context), "avatar",
                UserPrefs.getAvatarIndex(context), "v", VERSION)
                : json("id", peer.id, "name", peer.name, "avatar", peer.avatarIndex, "v", peer.version);
    }

    /**
     * Missing fields throw JSONException; handle() then closes the link.
     */
    private static Peer fill(Peer peer, JSONObject info) throws JSONException {
        peer.id = info.getString("id");
        peer.name = info.getString("name");
        peer.avatarIndex = info.getInt("avatar");
        peer.version = info.getInt("v");
        return peer;
    }

    /** The session's peer a header names, or a new one. */
    private Peer member(JSONObject info) throws JSONException {
        // The session's existing peer with the same id wins over the new one.
        return findPeer(fill(new Peer(), info));
    }

    static JSONObject header(ChatMessage message) {
        JSONArray apps = null;
        // Only action 1 carries the sender's app list; a null sender means this device.
        if (message.action == 1) {
            apps = new JSONArray();
            for (AppStore.Item app : AppStore.getInstance().getApps(message.sender == null ? myId() : message.sender.id)) {
                apps.put(json("name", app.name, "pkg", app.packageName, "path", app.path, "size", app.size));
            }
        }
        return json("t", "req", "action", message.action, "from", info(message.sender), "to", info(message.target),
                "paths", message.paths, "apps", apps);
    }

    /** A frame from a linked peer, on the main thread. */
    private void handle(Peer peer, JSONObject header) {
        try {
            switch (header.getString("t")) {
                case "invite":
                    int code = rejectCode(peer);
                    // 0 leaves the choice to the user (event 9); any other code is sent back at
                    // once.
                    if (code == 0) {
                        postEvent(new TransferProgressEvent(9, peer));
                    } else {
                        peer.channel.send(json("t", "reject", "code", code), null);
                    }
                    break;
                case "accept":
                    peer.accepted = true;
                    peer.inviting = false;
                    // Cleared so a later clearInvite does not drop the accepted link.
                    invited = null;
                    postEvent(new PeerConnectedEvent(peer));
                    break;
                case "reject":
                    peer.inviting = false;
                    postEvent(new TransferProgressEvent(7, new TransferEvent.Info(peer, new RejectReason(header.getInt("code")))));
                    break;
                case "text":
                    if (peerCallback != null) {
                        peerCallback.onMessage(new FriendAppResult(header.getString("text"), member(header.getJSONObject("from"))));
                    }
                    break;
                case "req":
                    request(peer, header);
                    break;
                case "list":
                    ArrayList<Peer> list = new ArrayList<>();
                    JSONArray array = header.getJSONArray("peers");
                    for (int i = 0; i < array.length(); i++) {
                        list.add(member(array.getJSONObject(i)));
                    }
                    postEvent(new PeerListEvent(list));
                    break;
                case "join":
                    Peer member = member(header.getJSONObject("peer"));
                    // Type 1 means the peer joined; anything else means it left.
                    boolean joined = header.getInt("type") == 1;
                    if (joined) {
                        join(member);
                    } else {
                        devices.remove(member);
                        peerCount = devices.size() + 1;
                    }
                    if (peerCallback != null && joined) {
                        peerCallback.onPeerJoined(member);
                    } else if (peerCallback != null) {
                        peerCallback.onPeerLeft(member);
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // A malformed frame ends the link; the reader then fails, and closed() follows.
            peer.channel.close();
        }
    }

    private void request(Peer owner, JSONObject header) throws JSONException {
        Peer sender = member(header.getJSONObject("from"));
        Peer target = member(header.getJSONObject("to"));
        int action = header.getInt("action");
        ArrayList<String> paths = null;
        JSONArray array = header.optJSONArray("paths");
        // paths stays null when the frame has no paths or an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            if (paths == null) {
                paths = new ArrayList<>();
            }
            paths.add(array.getString(i));
        }
        if (action == 1) {
            List<AppStore.Item> apps = new ArrayList<>();
            array = header.getJSONArray("apps");
            for (int i = 0; i < array.length(); i++) {
                JSONObject app = array.getJSONObject(i);
                apps.add(new AppStore.Item(app.getString("name"), app.getString("pkg"), app.getString("path"), app.getLong("size")));
            }
            // The list is stored for the sender even when this device is only passing it on.
            AppStore.getInstance().put(sender.id, apps);
            // Only the target device is told that apps arrived.
            if (target.id.equals(myId())) {
                postEvent(new FriendAppEvent(sender, apps.size()));
            }
        }
        postEvent(new FriendRequestEvent(owner, sender, target, action, paths));
    }

    /** The link is up (main thread): the peer is as its hello tells. */
    private void linked(Peer peer, Peer hello) {
        // Keeps the id the peer had before its hello, so the old entry can be updated below.
        Peer seen = new Peer();
        seen.id = peer.id;
        peer.id = hello.id;
        peer.name = hello.name;
        peer.avatarIndex = hello.avatarIndex;
        peer.version = hello.version;
        peer.groupOwner = hello.groupOwner;
        links.add(peer);
        peer.connectState = 2;
        // A host shows the new peer; a sender marks it connected with status 1.
        postEvent(hosting ? new PeerShowEvent(peer) : new PeerStatusEvent(peer, 1));
        if (seen.id != null && !seen.id.equals(peer.id)) {
            // the radar knew it by the short id its hotspot's name carries
            postEvent(new PeerUpdateEvent(seen));
        }
        postEvent(new TransferProgressEvent(12, new TransferEvent.Info(peer, null)));
    }

    /** The link ended (main thread): a session peer's loss is reported unless it was dropped on purpose. */
    private void closed(Peer peer) {
        links.remove(peer);
        peers.remove(peer);
        // Reports whether the peer was a session member before this close.
        boolean member = devices.remove(peer);
        peer.channel = null;
        peer.connectState = 0;
        peerCount = devices.size() + 1;
        if (peer.linkCallback != null) {
            peer.linkCallback.onLinkDown();
        }
        if (member && hosting) {
            postEvent(new PeerJoinEvent(peer, 2));
            // Sends the remaining members the new list, but only if the host is broadcasting.
            setBroadcasting(broadcasting);
        }
        // A link nobody asked to keep ends quietly; a host only marks non-members with status 2.
        if (!peer.keepConnection) {
            if (hosting && !member) {
                postEvent(new PeerStatusEvent(peer, 2));
            }
            return;
        }
        // Cleared so a second close cannot report the loss again.
        peer.keepConnection = false;
        peer.showLeaveTip = peer.joined;
        // Accepted peers are reported as left; others as a failed connection (13).
        postEvent(peer.accepted ? new PeerLeftEvent(peer) : new TransferProgressEvent(13, peer));
    }

    /** A file header's bytes, on the link's reader thread: kept here, or passed on to the member it is for. */
    private void receive(Peer link, final JSONObject header, final DataInputStream in) throws Exception {
        final long size = header.getLong("size");
        String target = header.getString("to");
        // This frame is for another device, so the bytes are passed on.
        if (!target.equals(myId())) {
            Peer to = null;
            for (Peer peer : links) {
                if (target.equals(peer.id)) {
                    to = peer;
                }
            }
            if (to == null) {
                // With no link to the target, the bytes are read and dropped so the stream stays
                // lined up with the next frame.
                copy(in, null, size, null);
                return;
            }
            final Channel channel = to.channel;
            // Written on the target's writer thread so the relayed frame cannot interleave with
            // its other frames. get() blocks this reader until the body is copied, because both
            // read from the same stream; a relay failure ends this link.
            channel.writer.submit(() -> {
                channel.write(header);
                copy(in, channel.out, size, null);
                channel.out.flush();
                return null;
            }).get();
            return;
        }
        JSONObject from = header.getJSONObject("from");
        // A direct sender is its own link; a file relayed by the host names its sender in the
        // header.
        Peer sender = from.getString("id").equals(link.id) ? link : fill(new Peer(), from);
        File dir = new File(System.getProperty("transfer.dir", new File(Environment.getExternalStorageDirectory(), "TShare").getPath()));
        dir.mkdirs();
        // getName drops any directory part, so "../x.txt" lands as "x.txt" inside the folder.
        String name = new File(header.getString("name")).getName();
        File file = new File(dir, name);
        // Never overwrites: when "a.txt" exists, the file becomes "1_a.txt", then "2_a.txt", and
        // so on.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, i + "_" + name);
        }
        TransferItem item = new TransferItem(new FileInfo(file), false, size);
        started();
        // Posted before any bytes arrive, so the row exists before progress events for it.
        postEvent(new TransferProgressEvent(10, new PeerMessage(sender, null, item, null)));
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out, size, item);
        } catch (IOException e) {
            // The partial file is removed. Rethrowing ends the link, because the stream's place in
            // the frame is lost.
            file.delete();
            ended(item, false);
            throw e;
        }
        ended(item, true);
    }

    /** Moves size bytes (dropping them when out is null), counting an item's progress and speed. */
    private void copy(InputStream in, OutputStream out, long size, TransferItem item) throws IOException {
        byte[] buffer = new byte[65536];
        long start = System.currentTimeMillis();
        long done = 0;
        while (done < size) {
            // Reads at most the bytes left, so no byte of the next frame is taken; the cast is
            // safe because the value is at most 65536.
            int count = in.read(buffer, 0, (int) Math.min(buffer.length, size - done));
            if (count < 0) {
                // The stream ended before size bytes arrived.
                throw new EOFException();
            }
            if (out != null) {
                out.write(buffer, 0, count);
            }
            done += count;
            if (item == null) {
                continue;
            }
            if (item.outgoing) {
                sentBytes += count;
            } else {
                receivedBytes += count;
            }
            // 3,000,000 of 4,000,000 bytes gives 75. Only values below 100 are posted here; 100
            // comes from ended(). A size of 0 never enters the loop, so there is no division by
            // zero.
            int progress = (int) (done * 100 / size);
            if (progress != item.progress && progress < 100) {
                item.progress = progress;
                postEvent(new TransferProgressEvent(4, item));
            }
            long now = System.currentTimeMillis();
            // now > start keeps the divisor above 0. 6,000,000 bytes in 1,500 ms gives 4,000,000
            // bytes per second.
            if (now - lastSpeedTime >= 500 && now > start) {
                lastSpeedTime = now;
                final long speed = done * 1000 / (now - start);
                // Posted to the main thread, where callback is read.
                main.post(() -> {
                    if (callback != null) {
                        callback.updateSpeed(speed);
                    }
                });
            }
        }
        if (item != null) {
            elapsedTime += System.currentTimeMillis() - start;
        }
    }

    private void started() {
        // Event 19 fires only when the count rises from 0.
        if (transfers.getAndIncrement() == 0) {
            postEvent(new TransferProgressEvent(19, null));
        }
    }

    /**
     * Must be called exactly once for every started() call, or event 6 never fires.
     */
    private void ended(TransferItem item, boolean ok) {
        if (ok) {
            item.progress = 100;
        } else {
            item.failed = true;
        }
        postEvent(new TransferProgressEvent(4, item));
        postEvent(new TransferProgressEvent(ok ? 5 : 14, item));
        // Event 6 fires when the last running item ends.
        if (transfers.decrementAndGet() == 0) {
            postEvent(new TransferProgressEvent(6, item));
        }
    }

    /** A socket to a peer: its reader thread, and one writer thread so frames never interleave. */
    public final class Channel extends Thread {
        private final Peer peer;
        private volatile Socket socket;
        private volatile boolean closed;
        private DataOutputStream out;
        /**
         * One thread, so queued frames go out whole and in order.
         */
        private final ExecutorService writer = Executors.newSingleThreadExecutor();

        Channel(Peer peer, Socket socket) {
            super("transfer-link");
            this.peer = peer;
            this.socket = socket;
            // Set before the thread starts, so connect() does not open a second channel meanwhile.
            peer.channel = this;
            start();
        }

        @Override
        public void run() {
            try {
                // No socket means an outgoing link: it dials the gateway of the Wi-Fi this device
                // joined.
                if (socket == null) {
                    DhcpInfo dhcp = ((WifiManager) AppContext.get().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
                    if (dhcp == null || closed) {
                        throw new IOException("no network");
                    }
                    int ip = dhcp.gateway;
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(InetAddress.getByAddress(
                            new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)}), port()), 10000);
                }
                // out must be set before the first send, since the writer thread writes to it.
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                send(json("t", "hello", "peer", info(null), "host", hosting), null);
                // The first frame must be a hello with "peer" and "host"; anything else throws and
                // ends the link.
                JSONObject first = read(in);
                Peer hello = fill(new Peer(), first.getJSONObject("peer"));
                hello.groupOwner = first.getBoolean("host");
                main.post(() -> linked(peer, hello));
                while (true) {
                    final JSONObject header = read(in);
                    // A file body follows its header on this stream, so it is read on this thread;
                    // other frames go to the main thread.
                    if ("file".equals(header.getString("t"))) {
                        receive(peer, header, in);
                    } else {
                        main.post(() -> handle(peer, header));
                    }
                }
            } catch (Exception e) {
                // the link ended
            } finally {
                // Runs on every exit path, so closed() always follows, once per channel.
                close();
                main.post(() -> closed(peer));
            }
        }

        /** Queues a frame; an item's file follows its header. */
        void send(final JSONObject header, final TransferItem item) {
            try {
                writer.execute(() -> {
                    // The file is opened before the header is written: a missing file fails only
                    // its item and leaves the stream whole, so the link stays. Any other error may
                    // leave a partial frame, so the link closes.
                    try (InputStream body = item == null ? null : new FileInputStream(item.fileInfo.file)) {
                        write(header);
                        if (body != null) {
                            copy(body, out, item.size, item);
                        }
                        out.flush();
                        if (item != null) {
                            ended(item, true);
                        }
                    } catch (IOException e) {
                        if (item != null) {
                            ended(item, false);
                        }
                        if (!(e instanceof FileNotFoundException)) {
                            close();
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // After close() the writer refuses new work, and the item fails.
                if (item != null) {
                    ended(item, false);
                }
            }
        }

        private void write(JSONObject header) throws IOException {
            byte[] bytes = header.toString().getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }

        private JSONObject read(DataInputStream in) throws IOException, JSONException {
            int length = in.readInt();
            // Frames must be 0 to 16,777,216 bytes; anything else ends the link.
            if (length < 0 || length > 1 << 24) {
                throw new IOException("bad frame");
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }

        void close() {
            closed = true;
            // Frames already queued still run and fail on the closed socket; new sends are
            // refused.
            writer.shutdown();
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public interface Callback {
        void updateSpeed(long speed);
    }

    public interface PeerCallback {
        void onPeerJoined(Peer peer);

        void onPeerLeft(Peer peer);

        void onMessage(FriendAppResult result);
    }

    /** Asks the peer for the apk files of the picked apps (action 3). */
    public static class SendAppsTask implements Runnable {
        private final TransferManager manager;
        private final Peer peer;
        private final ArrayList<AppStore.Item> apps;

        public SendAppsTask(TransferManager manager, Peer peer, ArrayList<AppStore.Item> apps) {
            this.manager = manager;
            this.peer = peer;
            this.apps = apps;
        }

        @Override
        public void run() {
            ArrayList<String> paths = new ArrayList<>();
            for (AppStore.Item app : apps) {
                paths.add(app.path);
            }
            // Action 3 with a null sender, which header() sends as this device.
            manager.sendRequest(new ChatMessage(3, null, peer, paths));
        }
    }

    /** Sends the sender the apk files it asked for, of the apps this device shares only. */
    public static class SendPathsTask implements Runnable {
        private final TransferManager manager;
        private final Context context;
        private final ArrayList<String> paths;
        private final Peer sender;

        public SendPathsTask(TransferManager manager, Context context, ArrayList<String> paths, Peer sender) {
            this.manager = manager;
            this.context = context;
            this.paths = paths;
            this.sender = sender;
        }

        @Override
        public void run() {
            for (AppStore.Item app : AppStore.getInstance().getApps(AccountHelper.getDeviceId(context))) {
                // Only paths of this device's own apps are sent; any other requested path is
                // ignored.
                if (paths.contains(app.path)) {
                    FileInfo file = new FileInfo(new File(app.path));
                    // Sent under the app's name with ".apk", not the file's own name.
                    file.name = app.name + ".apk";
                    manager.offer(sender, file, app.path);
                }
            }
        }
    }
}
