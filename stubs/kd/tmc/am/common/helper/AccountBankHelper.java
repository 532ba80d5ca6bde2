package kd.tmc.am.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the am common module's bank account helper: the bd_accountbanks accounts of orgs. */
public class AccountBankHelper {

    /** The ids of the accounts whose company is one of the orgs. */
    public static List<Long> getAcctBankByOrg(List<Long> orgIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("AccountBankHelper", "bd_accountbanks", "id",
                new QFilter[] {getAccountBankFilterByOrg(orgIds)}, null)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The condition selecting the accounts whose company is one of the orgs. */
    public static QFilter getAccountBankFilterByOrg(List<Long> orgIds) {
        return new QFilter("company.id", "in", orgIds);
    }
}
