/*
 * Builds usage rows from bank transaction details (bei_transdetail): creditamount feeds the
 * receipt rows (flow "1") and debitamount the payment rows (flow "2").
 */
package kd.tmc.am.report.bankacct.data.usage;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.report.bankacct.data.AcctStrategy;

/**
 * 交易明细: bei_transdetail rows, creditamount the receipt and debitamount the payment.
 */
public class ConcreteStrategyDetail extends AcctStrategy {

    public ConcreteStrategyDetail(List<QFilter> filters, Map<String, Object> paramMap, String statDimension) {
        super(filters, paramMap, statDimension);
    }

    @Override
    protected DataSet build() {
        // The argument order sets the direction, the reverse of ConcreteStrategyJournal.
        return queryFlows("bei_transdetail", "creditamount", "debitamount");
    }
}
