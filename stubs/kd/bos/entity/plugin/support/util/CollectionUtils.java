package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/** Stand-in for the platform's collection utilities. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }
}
