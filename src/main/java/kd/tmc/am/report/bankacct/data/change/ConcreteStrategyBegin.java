package kd.tmc.am.report.bankacct.data.change;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.report.bankacct.data.AcctStrategy;

/**
 * 期初账户: accounts open at the period's start (opened before it, not closed before it), dated by opendate.
 */
public class ConcreteStrategyBegin extends AcctStrategy {

    public ConcreteStrategyBegin(List<QFilter> filters, Map<String, Object> paramMap, String statDimension) {
        super(filters, paramMap, statDimension);
    }

    @Override
    protected DataSet build() {
        return queryAccounts("begin", "opendate", new QFilter("opendate", "<", startDate),
                QFilter.isNull("closedate").or(new QFilter("closedate", ">=", startDate)));
    }
}
