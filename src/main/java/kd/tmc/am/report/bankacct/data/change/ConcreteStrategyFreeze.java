/*
 * Builds the "freeze" rows: each am_acctfreeze record of a matched account whose bizdate lies in
 * the inclusive period, with the account's columns and that bizdate as change_date.
 */
package kd.tmc.am.report.bankacct.data.change;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.report.bankacct.data.AcctStrategy;

/**
 * 账户冻结: the accounts' freeze records (am_acctfreeze) dated in the period.
 */
public class ConcreteStrategyFreeze extends AcctStrategy {

    public ConcreteStrategyFreeze(List<QFilter> filters, Map<String, Object> paramMap, String statDimension) {
        super(filters, paramMap, statDimension);
    }

    @Override
    protected DataSet build() {
        return queryRecords("am_acctfreeze", "freeze");
    }
}
