package kd.tmc.am.report.bankacct.data.change;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.report.bankacct.data.AcctStrategy;

/**
 * 期末账户: accounts open at the period's end (opened by it, not closed by it), dated by opendate.
 */
public class ConcreteStrategyEnd extends AcctStrategy {

    public ConcreteStrategyEnd(List<QFilter> filters, Map<String, Object> paramMap, String statDimension) {
        super(filters, paramMap, statDimension);
    }

    @Override
    protected DataSet build() {
        return queryAccounts("end", "opendate", new QFilter("opendate", "<=", endDate),
                QFilter.isNull("closedate").or(new QFilter("closedate", ">", endDate)));
    }
}
