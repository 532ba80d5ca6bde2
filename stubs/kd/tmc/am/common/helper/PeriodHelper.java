package kd.tmc.am.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the am common module's period helper: the cash management init of an org. */
public class PeriodHelper {

    /** The org's cas_cashmgtinit row, or null when it has none. */
    public static DynamicObject getCasInitInfo(Long orgId) {
        List<DynamicObject> rows = EntityStore.match("cas_cashmgtinit", new QFilter("org.id", "=", orgId));
        return rows.isEmpty() ? null : rows.get(0);
    }
}
