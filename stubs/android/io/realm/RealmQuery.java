// Stand-in for Realm's RealmQuery: selects the stored objects of one class from the in-memory Realm.
package io.realm;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public E findFirst() {
        synchronized (Realm.STORE) {
            for (RealmObject object : Realm.STORE) {
                if (object.getClass() == clazz) {
                    return clazz.cast(object);
                }
            }
        }
        return null;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        synchronized (Realm.STORE) {
            for (RealmObject object : Realm.STORE) {
                if (object.getClass() == clazz) {
                    results.add(clazz.cast(object));
                }
            }
        }
        return results;
    }
}
