package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;

/** Stand-in for the platform's business data service: entity rows of the store by id. */
public class BusinessDataServiceHelper {
    /** The row with this id, or null. */
    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return EntityStore.get(type.getName(), pk);
    }

    /** The rows found for these ids, in their order (ids without a row are skipped). */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = EntityStore.get(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
