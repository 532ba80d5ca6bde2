package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the platform's org unit service: org views read from bos_org_structure. */
public class OrgUnitServiceHelper {

    /** The org ids of the structure rows of the view with this number, in file order. */
    public static List<Long> getAllOrg(String viewNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : structure(viewNumber, null)) {
            ids.add(row.getLong("orgid"));
        }
        return ids;
    }

    /** The root org of the param's view (the structure row without parent), or null when none. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        DynamicObjectCollection roots = structure(param.getOrgViewNumber(), QFilter.isNull("parent"));
        return roots.isEmpty() ? null : new TreeNode(String.valueOf(roots.get(0).getLong("orgid")));
    }

    private static DynamicObjectCollection structure(String viewNumber, QFilter extra) {
        return QueryServiceHelper.query("OrgUnitServiceHelper", "bos_org_structure", "org.id orgid",
            new QFilter[] {new QFilter("view.number", "=", viewNumber), extra}, null);
    }
}
