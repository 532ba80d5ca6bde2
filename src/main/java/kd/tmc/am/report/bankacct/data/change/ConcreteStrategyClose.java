/*
 * Builds the "close" rows: the matched accounts whose closedate falls in the period, dated by that
 * closedate.
 */
package kd.tmc.am.report.bankacct.data.change;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.report.bankacct.data.AcctStrategy;

/**
 * 账户销户: accounts closed in the period, dated by closedate.
 */
public class ConcreteStrategyClose extends AcctStrategy {

    public ConcreteStrategyClose(List<QFilter> filters, Map<String, Object> paramMap, String statDimension) {
        super(filters, paramMap, statDimension);
    }

    @Override
    protected DataSet build() {
        // Both bounds are inclusive, so an account closed on endDate itself counts here.
        return queryAccountsInPeriod("close", "closedate");
    }
}
