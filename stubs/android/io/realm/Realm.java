// Stand-in for Realm's Realm: one in-memory object store for the whole process (Realm's native
// library cannot load on the JVM). Objects are kept by reference, so setters are "persisted".
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    // Shared by every instance; guarded by itself.
    static final List<RealmObject> STORE = new ArrayList<>();
    private static volatile ReentrantLock writeLock = new ReentrantLock();
    private static volatile boolean initialized;

    private boolean closed;
    private ReentrantLock heldLock;

    private Realm() {
    }

    // Called once per process (from the Application), so the store starts empty like the process.
    public static void init(Context context) {
        synchronized (STORE) {
            STORE.clear();
        }
        writeLock = new ReentrantLock();
        initialized = true;
    }

    public static Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkOpen();
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        synchronized (STORE) {
            STORE.add(object);
        }
        return object;
    }

    // One writer at a time across threads, as with Realm's write transactions.
    public void beginTransaction() {
        checkOpen();
        heldLock = writeLock;
        heldLock.lock();
    }

    public void commitTransaction() {
        heldLock.unlock();
    }

    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }
}
