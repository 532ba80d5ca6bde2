package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the platform's base data service: exchange rates read from the bd_exrate_tree rows. */
public class BaseDataServiceHelper {

    /**
     * The latest rate row of the table and currency pair effective on the date: "exchangeRate" (excval)
     * and "quoteType" (true for an indirect quote); an empty map when there is none.
     */
    public static Map<String, Object> getExchangeRateMap(Long srcCurrency, Long targetCurrency, Long rateTable, Date date) {
        QFilter[] filters = {new QFilter("exctable.id", "=", rateTable), new QFilter("orgcur.id", "=", srcCurrency),
            new QFilter("cur.id", "=", targetCurrency), new QFilter("effdate", "<=", date)};
        DynamicObject latest = null;
        for (DynamicObject row : QueryServiceHelper.query("BaseDataServiceHelper", "bd_exrate_tree",
                "excval,quotetype,effdate", filters, null)) {
            Date eff = (Date) row.get("effdate");
            if (latest == null || !eff.before((Date) latest.get("effdate"))) {
                latest = row;
            }
        }
        Map<String, Object> map = new HashMap<>(2);
        if (latest != null) {
            map.put("exchangeRate", new BigDecimal(String.valueOf(latest.get("excval"))));
            map.put("quoteType", latest.getBoolean("quotetype"));
        }
        return map;
    }

    /** The factor turning src amounts into target amounts: 1 for the same currency, null without a rate row. */
    public static BigDecimal getExchangeRate(Long rateTable, Long src, Long target, Date date) {
        if (src != null && src.equals(target)) {
            return BigDecimal.ONE;
        }
        Map<String, Object> map = getExchangeRateMap(src, target, rateTable, date);
        BigDecimal rate = (BigDecimal) map.get("exchangeRate");
        if (rate == null) {
            return null;
        }
        return Boolean.TRUE.equals(map.get("quoteType")) ? BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP) : rate;
    }
}
