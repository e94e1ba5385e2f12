package org.vellario.ext.org.magicwerk.brownies.html;

import java.util.Map;
import java.util.WeakHashMap;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.TypeTools;

/** Holds a map to assign auto-generated identifiers to objects.
 *
 */
public class IdMap {

    /**
     * Keys are matched by equals/hashCode. An entry disappears once its key is no longer strongly
     * referenced elsewhere, so size() can shrink.
     */
    Map<Object, String> ids = new WeakHashMap<>();
    /** Number of the next id */
    int nextId;

    public IdMap() {
    }

    public void clear() {
        ids.clear();
        nextId = 0;
    }

    public String get(Object key) {
        // computeIfAbsent calls createId() only for a new key: the first key gets format(0), the
        // second format(1).
        return ids.computeIfAbsent(key, k -> createId());
    }

    public String addAbsent(Object key) {
        // The id is created before the insert. On a duplicate key this id is discarded.
        String id = createId();
        String oldId = ids.putIfAbsent(key, id);
        CheckTools.check(oldId == null, "Duplicate key: {}", key);
        return id;
    }

    public String getPresent(Object key) {
        String id = ids.get(key);
        CheckTools.check(id != null, "Unknown key: {}", key);
        return id;
    }

    String createId() {
        return TypeTools.format(nextId++);
    }

}
