/*
 * Builds the "open" rows: matched accounts opened within the inclusive period, dated by opendate.
 */
package kd.tmc.am.report.bankacct.data.change;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.report.bankacct.data.AcctStrategy;

/**
 * 账户开立: accounts opened in the period, dated by opendate.
 */
public class ConcreteStrategyOpen extends AcctStrategy {

    public ConcreteStrategyOpen(List<QFilter> filters, Map<String, Object> paramMap, String statDimension) {
        super(filters, paramMap, statDimension);
    }

    @Override
    protected DataSet build() {
        // An account opened on startDate counts here, not as a begin row (that needs opendate <
        // startDate).
        return queryAccountsInPeriod("open", "opendate");
    }
}
