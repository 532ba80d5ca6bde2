package kd.tmc.am.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the am common module's bank account helper: the currency names of accounts. */
public class BankAcctHelper {

    /**
     * The rows of ds with the currency column holding the names of each account's currencies
     * (comma-joined), the accounts being the bd_accountbanks rows that pass the filters; a row whose
     * account is not among them keeps its value.
     */
    public static DataSet updateAccountCurrency(QFilter[] filters, DataSet ds, String idField, String currencyField) {
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject acct : EntityStore.match("bd_accountbanks", filters)) {
            DynamicObjectCollection currencies = (DynamicObjectCollection) acct.get("currency");
            names.put(acct.getLong("id"), currencies == null ? "" : currencies.stream()
                .map(c -> c.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.joining(",")));
        }
        Field[] fields = ds.getRowMeta().getFields().clone();
        int idIndex = ds.getRowMeta().getFieldIndex(idField);
        int index = ds.getRowMeta().getFieldIndex(currencyField);
        fields[index] = new Field(currencyField, String.class);
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            Object id = values[idIndex];
            if (id != null && names.containsKey(((Number) id).longValue())) {
                values[index] = names.get(((Number) id).longValue());
            }
            rows.add(values);
        }
        return new DataSet(new RowMeta(fields), rows);
    }
}
