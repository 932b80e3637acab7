// Stand-in for the MiLink SDK's client: a connection to the in-process SignalServer in anonymous
// mode (the server pushes a fresh wid as a "data.anonymouswid" packet) or login mode (the account's
// user id is the connection's id; a second login of the same account kicks the first, and a login
// without a service token is refused as expired and reported as a kick).
//
// Threading: each client owns one thread, its "network". sendAsync and sendSync hand the packet to
// that thread, which passes it to the server; everything the server sends to this client
// (responses, pushes, kick) is queued on this client's thread in order, and the Listener is called
// there. Several clients may exist in one JVM, all on SignalServer.getInstance(): the app's own is
// the one MiLinkClientAdapter holds, a test's "other phone" is `new MiLinkClient(listener)` followed
// by initUseAnonymousMode() or initUseLoginMode(...).
// Waiting in tests: awaitIdle(timeoutMs) returns once this client's thread has nothing queued;
// SignalServer.getInstance().awaitIdle(timeoutMs) does so for every client. What the app does next
// runs on its own executors and on the main looper (paused under Robolectric:
// shadowOf(getMainLooper()).idle()).
package com.mi.milink.sdk.client;

import android.util.Log;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.server.SignalServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MiLinkClient {
    private static final String TAG = "MiLinkClient";
    private static final AtomicInteger sSeqNo = new AtomicInteger();
    private static final AtomicInteger sThreadNo = new AtomicInteger();

    public interface Listener {
        /** A push, or the response to a sendAsync. */
        void onReceive(PacketData packet);

        /** The server closed this connection: the account logged in elsewhere, or its token expired. */
        void onKicked();
    }

    private final SignalServer mServer;
    private final Listener mListener;
    private final ExecutorService mThread;
    private final AtomicInteger mQueued = new AtomicInteger();
    /** sendSync calls waiting for their response, by sequence number. */
    private final Map<Integer, SyncCall> mSyncCalls = new ConcurrentHashMap<>();
    /** Packets sent while not connected that asked to be cached, with their deadlines. */
    private final List<PacketData> mCache = new ArrayList<>();
    private final List<Long> mCacheDeadlines = new ArrayList<>();

    // Session state, written by the server under its lock.
    private volatile boolean mConnected;
    private volatile long mVuid;
    private volatile String mLoginUserId;

    public MiLinkClient(Listener listener) {
        mServer = SignalServer.getInstance();
        mListener = listener;
        mThread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "signal-client-" + sThreadNo.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        mServer.addClient(this);
    }

    public void initUseAnonymousMode() {
        post(() -> connect(null, null));
    }

    public void initUseLoginMode(String userId, String serviceToken, String security) {
        post(() -> connect(userId, serviceToken));
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** The wid in anonymous mode, the account's user id in login mode. */
    public long getVuid() {
        return mVuid;
    }

    /** The logged-in user id, or null in anonymous mode or when not connected. */
    public String getLoginUserId() {
        return mLoginUserId;
    }

    public void sendAsync(PacketData packet) {
        packet.setSeqNo(sSeqNo.incrementAndGet());
        post(() -> send(packet));
    }

    /**
     * Waits up to timeoutMs for the response; null when not connected or on timeout. Must not be
     * called on this client's own thread (i.e. from its Listener).
     */
    public PacketData sendSync(PacketData packet, int timeoutMs) {
        packet.setSeqNo(sSeqNo.incrementAndGet());
        SyncCall call = new SyncCall();
        mSyncCalls.put(packet.getSeqNo(), call);
        post(() -> {
            if (mConnected) {
                mServer.receive(this, packet);
            } else {
                Log.w(TAG, "sendSync but not connected: " + packet.getCommand());
                call.latch.countDown();
            }
        });
        try {
            call.latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A response arriving after the timeout finds the entry marked and is dropped.
        call.timedOut = true;
        return call.response;
    }

    /** Returns true once this client's thread has nothing queued, false after timeoutMs. */
    public boolean awaitIdle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!isIdle()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public boolean isIdle() {
        return mQueued.get() == 0;
    }

    // ---- called by the server ----

    /** Server side: the session the server gave this client (connected false: closed). */
    public void setSession(boolean connected, long vuid, String loginUserId) {
        mConnected = connected;
        mVuid = vuid;
        mLoginUserId = loginUserId;
    }

    /** Server side: queues a packet for this client. */
    public void deliver(PacketData packet) {
        post(() -> {
            SyncCall call = packet.isPushPacket() ? null : mSyncCalls.remove(packet.getSeqNo());
            if (call == null) {
                mListener.onReceive(packet);
            } else if (!call.timedOut) {
                call.response = packet;
                call.latch.countDown();
            }
        });
    }

    /** Server side: queues the kick report. */
    public void deliverKick() {
        post(mListener::onKicked);
    }

    private void connect(String userId, String serviceToken) {
        mServer.connect(this, userId, serviceToken);
        if (!mConnected) {
            return;
        }
        // Cached packets still within their valid time go out now, in the order they were sent.
        long now = System.currentTimeMillis();
        Iterator<Long> deadlines = mCacheDeadlines.iterator();
        for (PacketData packet : mCache) {
            if (deadlines.next() >= now) {
                mServer.receive(this, packet);
            }
        }
        mCache.clear();
        mCacheDeadlines.clear();
    }

    private void send(PacketData packet) {
        if (mConnected) {
            mServer.receive(this, packet);
        } else if (packet.isNeedCached()) {
            mCache.add(packet);
            mCacheDeadlines.add(System.currentTimeMillis() + packet.getValidTime());
        } else {
            Log.w(TAG, "sendAsync but not connected, dropped: " + packet.getCommand());
        }
    }

    private void post(Runnable task) {
        mQueued.incrementAndGet();
        mThread.execute(() -> {
            try {
                task.run();
            } finally {
                mQueued.decrementAndGet();
            }
        });
    }

    private static class SyncCall {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile PacketData response;
        volatile boolean timedOut;
    }
}
