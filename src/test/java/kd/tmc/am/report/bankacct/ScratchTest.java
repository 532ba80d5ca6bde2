package kd.tmc.am.report.bankacct;

import java.util.*;
import org.junit.jupiter.api.Test;
import kd.bos.orm.EntityStore;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.*;
import kd.tmc.am.report.bankacct.data.RestrictedFundsDataListPlugin;

public class ScratchTest {
    @Test
    void scratch() throws Exception {
        EntityStore.load("example/data.json");
        RequestContext.set(1, 101);
        Map<String, Object> m = new HashMap<>();
        m.put("filter_queryway", "org");
        m.put("filter_date", new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-06-30"));
        m.put("datasource", "bankbalance");
        m.put("filter_statcurrency", EntityStore.get("bd_currency", 1L));
        m.put("filter_exratetable", EntityStore.get("bd_exratetable", 1L));
        m.put("filter_currencyunit", "1");
        System.out.println("J2: " + new RestrictedFundsDataListPlugin().getLimitFunds(m, Arrays.asList(101L, 103L)));
        System.out.println(EntityStore.get("cas_bankjournal", 6L).get("bizdate").getClass());
    }
}
