/*
 * Builds usage rows from bank journal entries (cas_bankjournal): debitamount feeds the receipt
 * rows (flow "1") and creditamount the payment rows (flow "2").
 */
package kd.tmc.am.report.bankacct.data.usage;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.report.bankacct.data.AcctStrategy;

/**
 * 银行日记账: cas_bankjournal rows, debitamount the receipt and creditamount the payment.
 */
public class ConcreteStrategyJournal extends AcctStrategy {

    public ConcreteStrategyJournal(List<QFilter> filters, Map<String, Object> paramMap, String statDimension) {
        super(filters, paramMap, statDimension);
    }

    @Override
    protected DataSet build() {
        // Swapping these two names would swap receipts and payments.
        return queryFlows("cas_bankjournal", "debitamount", "creditamount");
    }
}
