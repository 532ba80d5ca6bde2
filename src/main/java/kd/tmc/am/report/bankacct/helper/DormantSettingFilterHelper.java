package kd.tmc.am.report.bankacct.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Reads the dormant account setting (am_dormantsetting).
 */
public class DormantSettingFilterHelper {

    /**
     * queryStartDate: the start of the day dormantmonths months back; queryEndDate: the end of
     * today; tradenumber as set. Without a setting row the window is today and the trade number 0.
     */
    public static Map<String, Object> dormantSettingFilter() {
        DynamicObjectCollection settings = QueryServiceHelper.query(DormantSettingFilterHelper.class.getName(),
                "am_dormantsetting", "dormantmonths,tradenumber", new QFilter[0], null);
        DynamicObject setting = settings.isEmpty() ? null : settings.get(0);
        long months = setting == null ? 0L : setting.getLong("dormantmonths");
        Map<String, Object> settingMap = new HashMap<>(3);
        settingMap.put("queryStartDate", DateUtils.getLastMonth(DateUtils.getCurrentDate(), (int) months));
        settingMap.put("queryEndDate", DateUtils.getDataFormat(DateUtils.getCurrentDate(), true));
        settingMap.put("tradenumber", setting == null ? 0L : setting.getLong("tradenumber"));
        return settingMap;
    }
}
