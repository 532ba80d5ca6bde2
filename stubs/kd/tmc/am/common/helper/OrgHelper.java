package kd.tmc.am.common.helper;

import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * Stand-in for the am common module's org helper. What the real lookup of the "funds org that provides
 * the financial inner accounts" does is not knowable from its name and caller; this does the least the
 * caller needs: the org itself when it is granted to the user as a funds org, else null.
 */
public class OrgHelper {

    public static Long getFisBankRollOrg(long orgId, String appId, long userId, String permItem, String entity) {
        return TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entity, permItem).contains(orgId) ? orgId : null;
    }
}
