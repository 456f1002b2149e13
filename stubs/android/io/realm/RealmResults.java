// Stand-in for Realm's RealmResults: a list of stored objects that can delete them from the in-memory Realm.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults() {
    }

    public boolean deleteAllFromRealm() {
        if (isEmpty()) {
            return false;
        }
        synchronized (Realm.STORE) {
            Realm.STORE.removeAll(this);
        }
        clear();
        return true;
    }
}
