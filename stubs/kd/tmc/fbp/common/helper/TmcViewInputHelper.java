package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

/** Stand-in for the treasury library's must-input helper of form views. */
public class TmcViewInputHelper {

    /** Marks each key's field control must-input or not. */
    public static void registerMustInput(IFormView view, boolean mustInput, String[] keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            if (edit != null) {
                edit.setMustInput(mustInput);
            }
        }
    }

    /**
     * False with a tip naming the keys whose model value is empty, else true. What the flag selects is
     * not visible from the callers (each passes false); it is not used.
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, Boolean flag, String... keys) {
        List<String> empty = new ArrayList<>();
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                empty.add(key);
            }
        }
        if (empty.isEmpty()) {
            return true;
        }
        view.showTipNotification(String.format("请填写必录项：%s。", String.join("、", empty)));
        return false;
    }
}
