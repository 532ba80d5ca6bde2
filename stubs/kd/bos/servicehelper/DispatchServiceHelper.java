package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Stand-in for the platform's cross-app service dispatch. Routes the two balance calls the code
 * makes, each with (org ids, account ids, currency ids - always empty: all -, end date) and answering
 * amounts keyed "org-acct-currency":
 * tmc/bei bankService.getBalanceBatch - the latest bei_bankbalance amount on or before the date;
 * fi/cas BalanceCountService.getJournalBalanceBatch - cas_bankjournal receipts less payments up to the date.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String name = cloud + "/" + app + "/" + service + "." + method;
        if ("tmc/bei/bankService.getBalanceBatch".equals(name)) {
            return balances("bei_bankbalance", "company", "amount", null, args);
        }
        if ("fi/cas/BalanceCountService.getJournalBalanceBatch".equals(name)) {
            return balances("cas_bankjournal", "org", "debitamount", "creditamount", args);
        }
        throw new IllegalArgumentException("No such service: " + name);
    }

    /** Without minusField the latest row per key gives the amount, with it the sum of plusField - minusField. */
    private static Map<String, BigDecimal> balances(String entity, String orgField, String plusField, String minusField,
                                                    Object[] args) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(orgField + ".id", "in", new ArrayList<>((Collection<?>) args[0])));
        filters.add(new QFilter("accountbank.id", "in", new ArrayList<>((Collection<?>) args[1])));
        filters.add(new QFilter("bizdate", "<=", DateUtils.getDataFormat((Date) args[3], true)));
        String select = orgField + ".id org,accountbank.id acct,currency.id currency,bizdate,"
            + plusField + " plus" + (minusField == null ? "" : "," + minusField + " minus");
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        Map<String, Date> dates = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("DispatchServiceHelper", entity, select,
                filters.toArray(new QFilter[0]), null)) {
            String key = row.getLong("org") + "-" + row.getLong("acct") + "-" + row.getLong("currency");
            BigDecimal plus = amount(row.get("plus"));
            if (minusField != null) {
                result.put(key, amount(result.get(key)).add(plus).subtract(amount(row.get("minus"))));
            } else {
                Date date = (Date) row.get("bizdate");
                if (!dates.containsKey(key) || !date.before(dates.get(key))) {
                    dates.put(key, date);
                    result.put(key, plus);
                }
            }
        }
        return result;
    }

    private static BigDecimal amount(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
