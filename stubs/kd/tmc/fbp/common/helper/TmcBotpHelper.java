package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Stand-in for the treasury library's bill tracking helper. */
public class TmcBotpHelper {

    /** Shows the track form "botp_trackup" with the bills (entity name to bill ids) as custom param "bills". */
    public static void showTrackParameter(List<Tuple<String, List<Long>>> bills, IFormView view) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        for (Tuple<String, List<Long>> bill : bills) {
            map.put(bill.getItem1(), bill.getItem2());
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("botp_trackup");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("bills", map);
        view.showForm(parameter);
    }
}
