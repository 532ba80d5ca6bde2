package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the treasury library's org permission helper: the orgs granted to a user, read from
 * perm_orggrant (kind "bank" for funds orgs, "legal" for legal orgs). App, entity and permission item
 * are not told apart by the grants here.
 */
public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        return grantedOrgs(userId, "bank");
    }

    public static List<Long> getAuthorizedAccountLegalOrgId(long userId, String appId, String entity, String permItem) {
        return grantedOrgs(userId, "legal");
    }

    private static List<Long> grantedOrgs(long userId, String kind) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("TmcOrgDataHelper", "perm_orggrant", "org.id orgid",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("kind", "=", kind)}, null)) {
            if (!ids.contains(row.getLong("orgid"))) {
                ids.add(row.getLong("orgid"));
            }
        }
        return ids;
    }
}
