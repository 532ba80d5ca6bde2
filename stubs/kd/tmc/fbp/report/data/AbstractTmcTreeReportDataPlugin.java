package kd.tmc.fbp.report.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * Stand-in for the treasury library's base of tree report data plug-ins: query(param, obj) runs
 * query(param), which runs queryDataSet(param); plus the filter helpers the plug-ins use.
 */
public abstract class AbstractTmcTreeReportDataPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        return query(param);
    }

    public DataSet query(ReportQueryParam param) throws Throwable {
        return queryDataSet(param);
    }

    public abstract DataSet queryDataSet(ReportQueryParam param);

    /** The filter items by name. */
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            map.putIfAbsent(item.getPropName(), item.getValue());
        }
        return map;
    }

    /**
     * The orgs of the chosen org view when the query way is "orgview"; otherwise the chosen orgs of
     * filter_org, else the user's authorised funds orgs.
     */
    protected List<Long> getQueryOrgIds(ReportQueryParam param) {
        Map<String, Object> map = transQueryParam(param);
        if ("orgview".equals(map.get("filter_queryway"))) {
            DynamicObject view = (DynamicObject) map.get("filter_orgview");
            return view == null ? new ArrayList<>() : OrgUnitServiceHelper.getAllOrg(view.getString("number"));
        }
        List<Long> ids = new ArrayList<>();
        Object orgs = map.get("filter_org");
        if (orgs instanceof Collection) {
            for (Object org : (Collection<?>) orgs) {
                ids.add(((DynamicObject) org).getLong("id"));
            }
        }
        return ids.isEmpty() ? TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "am",
            null, "47150e89000000ac") : ids;
    }

    protected boolean isNeedDimCurrency() {
        return true;
    }

    protected boolean isNeedCurrencyUnit() {
        return true;
    }
}
