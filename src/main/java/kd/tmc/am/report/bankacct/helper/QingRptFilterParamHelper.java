/*
 * Turns the filter values of an account report, passed as a map from key to value, into QFilter
 * conditions for the account query. Each initBankAcctFilter overload starts from the organisation
 * condition built by an initOrgFilter overload and ANDs in the institution condition from
 * initFinOrgFilter. It then adds one condition for each filled-in key: interface flag, account
 * purpose, status, multi-currency flag, and open and close date windows. Apart from
 * filter_isincludefinorg, which must be present, keys that are absent or empty add nothing. The
 * class keeps no state beyond constant key names, and every method is static.
 */
package kd.tmc.am.report.bankacct.helper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class QingRptFilterParamHelper {

    /**
     * Keys looked up in the parameter map. The date keys, such as opendateranges, are not listed
     * here and are written inline.
     */
    private static String filter_company_id = "filter_company_id";
    private static String filter_openorg = "filter_openorg";
    private static String filter_bankcare = "filter_bankcare";
    private static String filter_isincludefinorg = "filter_isincludefinorg";
    private static String filter_acctpurpose = "filter_acctpurpose";
    private static String filter_status = "filter_status";
    private static String filter_bank = "filter_bank";
    private static String filter_isbeiinterface = "filter_isbeiinterface";
    private static String filter_currency = "filter_currency";

    /**
     * Returns company.id in the companies listed under filter_company_id, ANDed with openorg.id in
     * the ids of the DynamicObjects under filter_openorg. Either part is left out when its list is
     * empty, and null is returned when both are, so callers must handle null. Example: companies
     * [1, 2] and no opening orgs give only company.id in (1, 2).
     */
    public static QFilter initOrgFilter(Map<String, Object> paramMap) {
        List<Object> comList = new ArrayList<>();
        if (!EmptyUtil.isEmpty(paramMap.get(filter_company_id))) {
            // The value is cast unchecked to a raw List, so its elements go into the in condition
            // as stored, whatever their type.
            comList = (List) paramMap.get(filter_company_id);
        }
        List<Object> orgIds = new ArrayList<>();
        if (!EmptyUtil.isEmpty(paramMap.get(filter_openorg))) {
            // The value must be a DynamicObjectCollection; any other type fails here with
            // ClassCastException.
            DynamicObjectCollection openorgs = (DynamicObjectCollection) paramMap.get(filter_openorg);
            for (DynamicObject openorg : openorgs) {
                orgIds.add(openorg.getLong("id"));
            }
        }
        QFilter ofilter = null;
        if (comList.size() > 0) {
            ofilter = new QFilter("company.id", "in", comList);
        }
        if (orgIds.size() > 0) {
            if (ofilter != null) {
                ofilter.and(new QFilter("openorg.id", "in", orgIds));
            } else {
                ofilter = new QFilter("openorg.id", "in", orgIds);
            }
        }
        return ofilter;
    }

    /**
     * The company condition is always built from comList, whatever the map holds. The opening
     * organisations in the map narrow it further.
     */
    public static QFilter initOrgFilter(Map<String, Object> paramMap, List<Long> comList) {
        // Opening-organisation ids are gathered as in the single-argument overload, from the id of
        // each DynamicObject under filter_openorg.
        List<Object> orgIds = new ArrayList<>();
        if (!EmptyUtil.isEmpty(paramMap.get("filter_openorg"))) {
            DynamicObjectCollection openorgs = (DynamicObjectCollection) paramMap.get("filter_openorg");
            for (DynamicObject openorg : openorgs) {
                orgIds.add(openorg.getLong("id"));
            }
        }
        // Built unconditionally, so unlike the other overload this never returns null; an empty
        // comList still yields a company.id in condition over an empty list.
        QFilter ofilter = new QFilter("company.id", "in", comList);
        if (orgIds.size() > 0) {
            if (ofilter != null) {
                ofilter.and(new QFilter("openorg.id", "in", orgIds));
            } else {
                ofilter = new QFilter("openorg.id", "in", orgIds);
            }
        }
        return ofilter;
    }

    /**
     * Same conditions as the single-argument overload, except that the companies come from comList
     * instead of the map. The result always holds exactly one filter.
     */
    public static QFilter[] initBankAcctFilter(Map<String, Object> paramMap, List<Long> comList) {
        // The filter_company_id entry is ignored on this path; comList alone decides the
        // companies.
        QFilter filter = initOrgFilter(paramMap, comList);
        if (filter == null) {
            // A constant comparison of '1' with "1" that holds for every row. It seeds filter so
            // the later and calls have something to extend when no organisation condition was
            // built.
            filter = new QFilter("'1'", "=", "1");
        }
        // This call reads filter_isincludefinorg, so that key must hold a Boolean even when no
        // bank filters are set.
        QFilter finorgFilter = initFinOrgFilter(paramMap);
        if (finorgFilter != null) {
            filter = filter.and(finorgFilter);
        }
        // A comma-separated list of choices. Each item becomes one alternative; the alternatives
        // are ORed and then ANDed onto filter. Example: "true,NA" gives (issetbankinterface = true
        // and finorgtype != CLEARINGHOUSE) or finorgtype = CLEARINGHOUSE.
        String isbeiinterface = (String) paramMap.get(filter_isbeiinterface);
        if(!EmptyUtil.isEmpty(isbeiinterface)) {
            String[] split = isbeiinterface.split(",");
            List<QFilter> qfilters = new ArrayList<>();
            for(int i=0;i<split.length;i++){
                String item = split[i];
                // Empty items, as in "true,,NA", are skipped.
                if(EmptyUtil.isNotEmpty(item)){
                    // Any item other than NA goes through Boolean.valueOf, so only "true" in any
                    // case maps to true; "false", "1" or any other text selects accounts without
                    // the interface.
                    if("NA".equals(item)){
                        //清算中心没有
                        qfilters.add(new QFilter("finorgtype", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue()));
                    } else {
                        //银行账户 清算中心不管是否启用都没有
                        qfilters.add(new QFilter("issetbankinterface", "=", Boolean.valueOf(item)).and(new QFilter("finorgtype", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getValue())));
                    }
                }
            }

            if(qfilters.size() > 0) {
                // The first alternative serves as the accumulator and the rest are ORed onto it,
                // so a single item adds just its own condition.
                QFilter qf = qfilters.get(0);
                int len = qfilters.size();
                for (int i = 1; i < len; i++) {
                    qf.or(qfilters.get(i));
                }
                filter.and(qf);
            }
        }
        // Account purposes are matched on acctproperty.id.
        List<Long> filter_acctpurposeIds = new ArrayList<>();
        if (!EmptyUtil.isEmpty(paramMap.get(filter_acctpurpose))) {
            DynamicObjectCollection filter_acctpurposes = (DynamicObjectCollection) paramMap.get(filter_acctpurpose);
            for (DynamicObject acctpurpose : filter_acctpurposes) {
                filter_acctpurposeIds.add(acctpurpose.getLong("id"));
            }
        }
        if (filter_acctpurposeIds.size() > 0) {
            filter.and(new QFilter("acctproperty.id", "in", filter_acctpurposeIds));
        }
        List<Object> statusList = new ArrayList<>();
        if (!EmptyUtil.isEmpty(paramMap.get(filter_status))) {
            // filter_status is a comma-separated string. Empty pieces are dropped, so "a,,b" gives
            // acctstatus in (a, b), and the values are compared as strings.
            String[] statuss = ((String)paramMap.get(filter_status)).split(",");
            for (Object status : statuss) {
                if (!EmptyUtil.isEmpty(status)) {
                    statusList.add(status);
                }
            }
        }
        if (statusList != null&& statusList.size() > 0) {
            filter.and(new QFilter("acctstatus", "in", statusList));
        }
        // Any non-empty value becomes an equality on ismulcurrency; Boolean.valueOf makes every
        // text except "true" (ignoring case) mean false.
        String isMulCurrency = (String)paramMap.get(filter_currency);
        if(!EmptyUtil.isEmpty(isMulCurrency)){
            filter.and(new QFilter("ismulcurrency","=",Boolean.valueOf(isMulCurrency)));
        }



        //开户日期
        Timestamp currentTime = DateUtils.getCurrentTime();
        // opendateranges picks a preset window, and a value other than the five cases adds
        // nothing. thismonth and thisquarter take both bounds from DateUtils helpers applied to
        // the current date. sixmonth, oneyear and twoyear end at currentTime, read once above, so
        // open and close windows share the same end point.
        if (!EmptyUtil.isEmpty(paramMap.get("opendateranges"))) {
            String openDate = (String) paramMap.get("opendateranges");
            switch (openDate) {
                case "thismonth":
                    filter.and(new QFilter("opendate", ">=", DateUtils.getMinMonthDate(DateUtils.getCurrentDate())).and(new QFilter("opendate", "<=", DateUtils.getMaxMonthDate(DateUtils.getCurrentDate()))));
                    break;
                case "thisquarter":
                    filter.and(new QFilter("opendate", ">=", DateUtils.getFirstSeasonDate(DateUtils.getCurrentDate())).and(new QFilter("opendate", "<=", DateUtils.getLastSeasonDate(DateUtils.getCurrentDate()))));
                    break;
                case "sixmonth":
                    filter.and(new QFilter("opendate", ">=", DateUtils.getLastMonth(currentTime,6)).and(new QFilter("opendate", "<=", currentTime)));
                    break;
                case "oneyear":
                    filter.and(new QFilter("opendate", ">=", DateUtils.getLastYear(currentTime,1)).and(new QFilter("opendate", "<=", currentTime)));
                    break;
                case "twoyear":
                    filter.and(new QFilter("opendate", ">=", DateUtils.getLastYear(currentTime,2)).and(new QFilter("opendate", "<=", currentTime)));
                    break;
                default:
                    break;
            }
        }
        // An explicit range applies only when both start and end are present; one bound alone is
        // ignored. It is ANDed with any preset window, so a row must satisfy both. Both values
        // must be java.util.Date instances.
        if (!EmptyUtil.isEmpty(paramMap.get("opendateranges_startdate")) && !EmptyUtil.isEmpty(paramMap.get("opendateranges_enddate"))) {
            Date openStartDate = (Date) paramMap.get("opendateranges_startdate");
            Date openEndDate = (Date) paramMap.get("opendateranges_enddate");
            filter.and(new QFilter("opendate", ">=", openStartDate).and(new QFilter("opendate", "<=", openEndDate)));
        }
        // Close-date presets mirror the open-date ones on closedate, reusing the same currentTime.
        if (!EmptyUtil.isEmpty(paramMap.get("closedateranges"))) {
            String closeDate = (String) paramMap.get("closedateranges");
            switch (closeDate) {
                case "thismonth":
                    filter.and(new QFilter("closedate", ">=", DateUtils.getMinMonthDate(new Date())).and(new QFilter("closedate", "<=", DateUtils.getMaxMonthDate(new Date()))));
                    break;
                case "thisquarter":
                    filter.and(new QFilter("closedate", ">=", DateUtils.getFirstSeasonDate(DateUtils.getCurrentDate())).and(new QFilter("closedate", "<=", DateUtils.getLastSeasonDate(DateUtils.getCurrentDate()))));
                    break;
                case "sixmonth":
                    filter.and(new QFilter("closedate", ">=", DateUtils.getLastMonth(currentTime,6)).and(new QFilter("closedate", "<=", currentTime)));
                    break;
                case "oneyear":
                    filter.and(new QFilter("closedate", ">=", DateUtils.getLastYear(currentTime,1)).and(new QFilter("closedate", "<=", currentTime)));
                    break;
                case "twoyear":
                    filter.and(new QFilter("closedate", ">=", DateUtils.getLastYear(currentTime,2)).and(new QFilter("closedate", "<=", currentTime)));
                    break;
                default:
                    break;
            }
        }
        // Same rule as the open range: both bounds or none.
        if (!EmptyUtil.isEmpty(paramMap.get("closedateranges_startdate")) && !EmptyUtil.isEmpty(paramMap.get("closedateranges_enddate"))) {
            Date closeStartDate = (Date) paramMap.get("closedateranges_startdate");
            Date closeEndDate = (Date) paramMap.get("closedateranges_enddate");
            filter.and(new QFilter("closedate", ">=", closeStartDate).and(new QFilter("closedate", "<=", closeEndDate)));
        }
        return new QFilter[]{filter};
    }


    /**
     * Builds the institution condition from three keys and ANDs the parts that apply. When
     * filter_isincludefinorg is false, only institutions whose bank.finorgtype.type is "0" pass.
     * Categories under filter_bankcare restrict bank.bank_cate.id, and institutions under
     * filter_bank restrict bank.id. Returns null when finorgs are included and both lists are
     * empty.
     */
    public static QFilter initFinOrgFilter(Map<String, Object> paramMap) {
        // Unboxed straight from the map, so a missing entry throws NullPointerException and a
        // non-Boolean throws ClassCastException.
        boolean isincludefinorg = (boolean) paramMap.get(filter_isincludefinorg);
        QFilter filter = null;
        if (!isincludefinorg) {
            filter = new QFilter("bank.finorgtype.type", "=", "0");
        }
        List<Long> bankIds = new ArrayList<>();
        if (!EmptyUtil.isEmpty(paramMap.get(filter_bankcare))) {
            for (DynamicObject bank : (DynamicObjectCollection) paramMap.get(filter_bankcare)) {
                bankIds.add(bank.getLong("id"));
            }
        }
        if (bankIds.size() > 0) {
            QFilter qf = new QFilter("bank.bank_cate.id", "in", bankIds);
            // When finorgs are included, institutions whose type is not "0" pass whatever their
            // category, so the category list narrows only type "0" institutions. Example: include
            // = true and categories [5] give bank_cate.id in (5) or type != "0".
            if (isincludefinorg) {
                qf = qf.or(new QFilter("bank.finorgtype.type", "!=", "0"));
            }
            if (EmptyUtil.isEmpty(filter)) {
                filter = qf;
            } else {
                filter.and(qf);
            }
        }
        List<Long> finorgIds = new ArrayList<>();
        if(!EmptyUtil.isEmpty(paramMap.get(filter_bank))) {
            for (DynamicObject finorginfo : (DynamicObjectCollection) paramMap.get(filter_bank)) {
                finorgIds.add(finorginfo.getLong("id"));
            }
        }
        // Chosen institutions are ANDed on top, so they must also satisfy the type and category
        // conditions above.
        if(!finorgIds.isEmpty()){
            if(EmptyUtil.isEmpty(filter)){
                filter = new QFilter("bank.id", "in", finorgIds);
            } else {
                filter.and(new QFilter("bank.id", "in", finorgIds));
            }
        }
        return filter;
    }

    /**
     * Same steps as the comList overload, except that the organisation condition comes from the
     * map's filter_company_id and filter_openorg entries. That condition can be null here, so the
     * seed below is what keeps filter non-null.
     */
    public static QFilter[] initBankAcctFilter(Map<String, Object> paramMap) {
        QFilter filter = initOrgFilter(paramMap);
        if (filter == null) {
            filter = new QFilter("'1'", "=", "1");
        }
        QFilter finorgFilter = initFinOrgFilter(paramMap);
        if (finorgFilter != null) {
            filter = filter.and(finorgFilter);
        }
        // Each comma-separated item adds one ORed alternative. NA selects clearing-house accounts;
        // any other item compares issetbankinterface with its Boolean.valueOf value outside
        // clearing houses.
        String isbeiinterface = (String) paramMap.get(filter_isbeiinterface);
        if(!EmptyUtil.isEmpty(isbeiinterface)) {
            String[] split = isbeiinterface.split(",");
            List<QFilter> qfilters = new ArrayList<>();
            for(int i=0;i<split.length;i++){
                String item = split[i];
                if(EmptyUtil.isNotEmpty(item)){
                    if("NA".equals(item)){
                        //清算中心没有
                        qfilters.add(new QFilter("finorgtype", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue()));
                    } else {
                        //银行账户 清算中心不管是否启用都没有
                        qfilters.add(new QFilter("issetbankinterface", "=", Boolean.valueOf(item)).and(new QFilter("finorgtype", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getValue())));
                    }
                }
            }

            if(qfilters.size() > 0) {
                QFilter qf = qfilters.get(0);
                int len = qfilters.size();
                for (int i = 1; i < len; i++) {
                    qf.or(qfilters.get(i));
                }
                filter.and(qf);
            }
        }
        List<Long> filter_acctpurposeIds = new ArrayList<>();
        if (!EmptyUtil.isEmpty(paramMap.get(filter_acctpurpose))) {
            DynamicObjectCollection filter_acctpurposes = (DynamicObjectCollection) paramMap.get(filter_acctpurpose);
            for (DynamicObject acctpurpose : filter_acctpurposes) {
                filter_acctpurposeIds.add(acctpurpose.getLong("id"));
            }
        }
        if (filter_acctpurposeIds.size() > 0) {
            filter.and(new QFilter("acctproperty.id", "in", filter_acctpurposeIds));
        }
        List<Object> statusList = new ArrayList<>();
        if (!EmptyUtil.isEmpty(paramMap.get(filter_status))) {
            // Status values stay strings, and blank pieces between commas are skipped.
            String[] statuss = ((String)paramMap.get(filter_status)).split(",");
            for (Object status : statuss) {
                if (!EmptyUtil.isEmpty(status)) {
                    statusList.add(status);
                }
            }
        }
        if (statusList != null&& statusList.size() > 0) {
            filter.and(new QFilter("acctstatus", "in", statusList));
        }
        String isMulCurrency = (String)paramMap.get(filter_currency);
        if(!EmptyUtil.isEmpty(isMulCurrency)){
            filter.and(new QFilter("ismulcurrency","=",Boolean.valueOf(isMulCurrency)));
        }



        //开户日期
        Timestamp currentTime = DateUtils.getCurrentTime();
        // Preset open-date window; unknown values fall through to default and add no condition.
        if (!EmptyUtil.isEmpty(paramMap.get("opendateranges"))) {
            String openDate = (String) paramMap.get("opendateranges");
            switch (openDate) {
                case "thismonth":
                    filter.and(new QFilter("opendate", ">=", DateUtils.getMinMonthDate(DateUtils.getCurrentDate())).and(new QFilter("opendate", "<=", DateUtils.getMaxMonthDate(DateUtils.getCurrentDate()))));
                    break;
                case "thisquarter":
                    filter.and(new QFilter("opendate", ">=", DateUtils.getFirstSeasonDate(DateUtils.getCurrentDate())).and(new QFilter("opendate", "<=", DateUtils.getLastSeasonDate(DateUtils.getCurrentDate()))));
                    break;
                case "sixmonth":
                    filter.and(new QFilter("opendate", ">=", DateUtils.getLastMonth(currentTime,6)).and(new QFilter("opendate", "<=", currentTime)));
                    break;
                case "oneyear":
                    filter.and(new QFilter("opendate", ">=", DateUtils.getLastYear(currentTime,1)).and(new QFilter("opendate", "<=", currentTime)));
                    break;
                case "twoyear":
                    filter.and(new QFilter("opendate", ">=", DateUtils.getLastYear(currentTime,2)).and(new QFilter("opendate", "<=", currentTime)));
                    break;
                default:
                    break;
            }
        }
        // The explicit open range needs both dates and is ANDed with any preset.
        if (!EmptyUtil.isEmpty(paramMap.get("opendateranges_startdate")) && !EmptyUtil.isEmpty(paramMap.get("opendateranges_enddate"))) {
            Date openStartDate = (Date) paramMap.get("opendateranges_startdate");
            Date openEndDate = (Date) paramMap.get("opendateranges_enddate");
            filter.and(new QFilter("opendate", ">=", openStartDate).and(new QFilter("opendate", "<=", openEndDate)));
        }
        // Close-date presets; sixmonth, oneyear and twoyear end at the same currentTime as the
        // open-date windows.
        if (!EmptyUtil.isEmpty(paramMap.get("closedateranges"))) {
            String closeDate = (String) paramMap.get("closedateranges");
            switch (closeDate) {
                case "thismonth":
                    filter.and(new QFilter("closedate", ">=", DateUtils.getMinMonthDate(new Date())).and(new QFilter("closedate", "<=", DateUtils.getMaxMonthDate(new Date()))));
                    break;
                case "thisquarter":
                    filter.and(new QFilter("closedate", ">=", DateUtils.getFirstSeasonDate(DateUtils.getCurrentDate())).and(new QFilter("closedate", "<=", DateUtils.getLastSeasonDate(DateUtils.getCurrentDate()))));
                    break;
                case "sixmonth":
                    filter.and(new QFilter("closedate", ">=", DateUtils.getLastMonth(currentTime,6)).and(new QFilter("closedate", "<=", currentTime)));
                    break;
                case "oneyear":
                    filter.and(new QFilter("closedate", ">=", DateUtils.getLastYear(currentTime,1)).and(new QFilter("closedate", "<=", currentTime)));
                    break;
                case "twoyear":
                    filter.and(new QFilter("closedate", ">=", DateUtils.getLastYear(currentTime,2)).and(new QFilter("closedate", "<=", currentTime)));
                    break;
                default:
                    break;
            }
        }
        // Like the open range, the explicit close range is ignored unless both bounds are set.
        if (!EmptyUtil.isEmpty(paramMap.get("closedateranges_startdate")) && !EmptyUtil.isEmpty(paramMap.get("closedateranges_enddate"))) {
            Date closeStartDate = (Date) paramMap.get("closedateranges_startdate");
            Date closeEndDate = (Date) paramMap.get("closedateranges_enddate");
            filter.and(new QFilter("closedate", ">=", closeStartDate).and(new QFilter("closedate", "<=", closeEndDate)));
        }
        // All conditions share one QFilter, so the array has a single element.
        return new QFilter[]{filter};
    }
}
