package kd.tmc.am.report.bankacct.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * Shared steps of the account reports: the query parameters by name, the org tree over the account
 * rows, the total row and the column order of the report list.
 * Org rows fill each column from the base map: the tree columns from the org, the statistic
 * columns with the sums of all rows beneath, the others with '' (text), 0 (numbers) or null, so an
 * org row sorts before its own rows. The total row has null rowid, pid, longnumber, level and
 * numeric columns, so it sorts last.
 */
public class AcctDataListHelper {

    private static final List<String> TREE_FIELDS = Arrays.asList("rowid", "pid", "longnumber", "level");

    /**
     * The filter items by name; when filter_org holds orgs, their ids also go to filter_company_id.
     */
    public static Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> paramMap = new HashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        Object orgs = paramMap.get("filter_org");
        if (orgs instanceof DynamicObjectCollection && !((DynamicObjectCollection) orgs).isEmpty()) {
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject org : (DynamicObjectCollection) orgs) {
                orgIds.add(org.getLong("id"));
            }
            paramMap.put("filter_company_id", orgIds);
        }
        return paramMap;
    }

    /**
     * For each column of ds, the expression that fills it on an org row.
     */
    public static Map<String, String> getBizBaseMap(DataSet ds, List<String> statList, Map<String, String> treeMap) {
        Map<String, String> baseMap = new LinkedHashMap<>();
        for (Field field : ds.getRowMeta().getFields()) {
            String name = field.getAlias();
            if (treeMap.containsKey(name)) {
                baseMap.put(name, treeMap.get(name));
            } else if (statList.contains(name)) {
                baseMap.put(name, name);
            } else if (String.class.equals(field.getDataType())) {
                baseMap.put(name, "''");
            } else {
                baseMap.put(name, Number.class.isAssignableFrom(field.getDataType()) ? "0" : "null");
            }
        }
        return baseMap;
    }

    /**
     * The rows of ds under an org tree from bos_org_structure of the view (null: the default view).
     * There is one org row per org holding rows (idKey) and per ancestor; with orgIds given, only
     * the ancestors among them. Rows of an org outside the view are left out. Org rows get the org
     * id as rowid, account rows negative row ids; pid is the nearest shown ancestor. Each org row is
     * followed by its own rows, in longnumber order.
     */
    public static DataSet getBizDsWithOrgTree(DataSet ds, String rowIdKey, String idKey, List<String> statList,
            Map<String, String> treeMap, Map<String, String> baseMap, Long viewId, List<Long> orgIds) {
        Map<Long, DynamicObject> nodes = getOrgStructure(viewId);
        RowMeta meta = ds.getRowMeta();
        Field[] fields = meta.getFields();
        int idIndex = meta.getFieldIndex(idKey);
        List<Field> stats = new ArrayList<>();
        for (Field field : fields) {
            if (statList.contains(field.getAlias())) {
                stats.add(field);
            }
        }
        // the rows by org, and per shown org the sums of the rows beneath
        Map<Long, List<Object[]>> rowsByOrg = new HashMap<>();
        Map<Long, Object[]> sums = new HashMap<>();
        for (Row row : ds) {
            Object[] values = values(row, fields.length);
            Long orgId = idIndex < 0 ? null : toLong(values[idIndex]);
            if (orgId == null || !nodes.containsKey(orgId)) {
                continue;
            }
            rowsByOrg.computeIfAbsent(orgId, k -> new ArrayList<>()).add(values);
            for (Long org = orgId; org != null; org = parentOf(nodes, org)) {
                if (org.equals(orgId) || orgIds == null || orgIds.contains(org)) {
                    Object[] sum = sums.computeIfAbsent(org, k -> new Object[stats.size()]);
                    for (int i = 0; i < stats.size(); i++) {
                        sum[i] = add(sum[i], values[meta.getFieldIndex(stats.get(i).getAlias())]);
                    }
                }
            }
        }
        List<Long> orgs = new ArrayList<>(sums.keySet());
        orgs.sort(Comparator.comparing(org -> String.valueOf(nodes.get(org).getString("longnumber"))));

        // org rows: rowid, pid, longnumber, level, orgname and the sums, turned into ds columns by the base map
        List<Field> nodeFields = new ArrayList<>(Arrays.asList(new Field(rowIdKey, Long.class), new Field("pid", Long.class),
                new Field("longnumber", String.class), new Field("level", Long.class), new Field("orgname", String.class)));
        nodeFields.addAll(stats);
        DataSetBuilder nodeBuilder = Algo.create(AcctDataListHelper.class.getName()).createDataSetBuilder(new RowMeta(nodeFields.toArray(new Field[0])));
        for (Long org : orgs) {
            Long pid = null;
            long level = 1;
            for (Long parent = parentOf(nodes, org); parent != null; parent = parentOf(nodes, parent)) {
                if (sums.containsKey(parent)) {
                    pid = pid == null ? parent : pid;
                    level++;
                }
            }
            List<Object> nodeRow = new ArrayList<>(Arrays.asList(org, pid, nodes.get(org).getString("longnumber"), level,
                    nodes.get(org).getString("orgname")));
            nodeRow.addAll(Arrays.asList(sums.get(org)));
            nodeBuilder.append(nodeRow.toArray());
        }
        List<String> select = new ArrayList<>();
        for (Field field : fields) {
            select.add(baseMap.getOrDefault(field.getAlias(), "null") + " " + field.getAlias());
        }
        select.addAll(Arrays.asList(rowIdKey, "pid", "longnumber", "level"));
        DataSet orgDs = nodeBuilder.build().select(select.toArray(new String[0]));

        Field[] outFields = Arrays.copyOf(fields, fields.length + 4);
        for (int i = 0; i < 4; i++) {
            outFields[fields.length + i] = nodeFields.get(i);
        }
        DataSetBuilder builder = Algo.create(AcctDataListHelper.class.getName()).createDataSetBuilder(new RowMeta(outFields));
        long rowId = 0;
        for (Row orgRow : orgDs) {
            Object[] node = values(orgRow, outFields.length);
            builder.append(node);
            for (Object[] values : rowsByOrg.getOrDefault((Long) node[fields.length], Collections.emptyList())) {
                Object[] out = Arrays.copyOf(values, outFields.length);
                out[fields.length] = --rowId;
                out[fields.length + 1] = node[fields.length];
                out[fields.length + 2] = node[fields.length + 2];
                out[fields.length + 3] = (Long) node[fields.length + 3] + 1;
                builder.append(out);
            }
        }
        return builder.build();
    }

    /**
     * ds plus a total row: the statList sums over the top rows (pid null), so each account row
     * counts once, "合计" in the tree's name column (the first text column set on the first top
     * row), '' in the other text columns and null elsewhere. withTotal false leaves ds as it is.
     */
    public static DataSet getSumDataSet(DataSet ds, List<String> statList, boolean withTotal, AbstractTmcTreeReportDataPlugin plugin) {
        if (!withTotal) {
            return ds;
        }
        RowMeta meta = ds.getRowMeta();
        Field[] fields = meta.getFields();
        int pidIndex = meta.getFieldIndex("pid");
        Object[] total = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (statList.contains(fields[i].getAlias())) {
                total[i] = BigDecimal.class.equals(fields[i].getDataType()) ? BigDecimal.ZERO : (Object) 0L;
            }
        }
        int nameIndex = -1;
        DataSetBuilder builder = Algo.create(plugin.getClass().getName()).createDataSetBuilder(meta);
        for (Row row : ds) {
            Object[] values = values(row, fields.length);
            builder.append(values);
            if (pidIndex < 0 || values[pidIndex] == null) {
                for (int i = 0; i < fields.length; i++) {
                    total[i] = statList.contains(fields[i].getAlias()) ? add(total[i], values[i]) : total[i];
                }
                nameIndex = nameIndex < 0 ? nameIndex(fields, values) : nameIndex;
            }
        }
        nameIndex = nameIndex < 0 ? nameIndex(fields, null) : nameIndex;
        for (int i = 0; i < fields.length; i++) {
            if (i == nameIndex) {
                total[i] = ResManager.loadKDString("合计", "AcctDataListHelper_0", "tmc-am-report", new Object[0]);
            } else if (!statList.contains(fields[i].getAlias()) && !TREE_FIELDS.contains(fields[i].getAlias())
                    && String.class.equals(fields[i].getDataType())) {
                total[i] = "";
            }
        }
        builder.append(total);
        return builder.build();
    }

    /**
     * Reorders the list's columns to follow the captions; empty or unknown captions are skipped and
     * the columns not named keep their order after the named ones.
     */
    public static void rebuildColumn(String[] captions, ReportList list) {
        List<AbstractReportColumn> columns = list.getColumns();
        List<AbstractReportColumn> ordered = new ArrayList<>(columns.size());
        for (String caption : captions) {
            for (AbstractReportColumn column : columns) {
                if (caption != null && !caption.isEmpty() && !ordered.contains(column) && caption.equals(column.getCaption())) {
                    ordered.add(column);
                    break;
                }
            }
        }
        for (AbstractReportColumn column : columns) {
            if (!ordered.contains(column)) {
                ordered.add(column);
            }
        }
        columns.clear();
        columns.addAll(ordered);
    }

    /** The structure rows of the view (null: the default view) by org id. */
    private static Map<Long, DynamicObject> getOrgStructure(Long viewId) {
        String algoKey = AcctDataListHelper.class.getName();
        if (viewId == null) {
            DynamicObjectCollection views = QueryServiceHelper.query(algoKey, "bos_org_viewschema", "id",
                    new QFilter[]{new QFilter("isdefault", "=", Boolean.TRUE)}, null);
            viewId = views.isEmpty() ? null : views.get(0).getLong("id");
        }
        Map<Long, DynamicObject> nodes = new HashMap<>();
        for (DynamicObject node : QueryServiceHelper.query(algoKey, "bos_org_structure", "org,parent,longnumber,org.name orgname",
                new QFilter[]{new QFilter("view.id", "=", viewId)}, null)) {
            nodes.put(node.getLong("org"), node);
        }
        return nodes;
    }

    private static Long parentOf(Map<Long, DynamicObject> nodes, Long org) {
        long parent = nodes.get(org).getLong("parent");
        return nodes.containsKey(parent) ? parent : null;
    }

    private static int nameIndex(Field[] fields, Object[] values) {
        int first = -1;
        for (int i = 0; i < fields.length; i++) {
            if (String.class.equals(fields[i].getDataType()) && !TREE_FIELDS.contains(fields[i].getAlias())) {
                if (values != null && values[i] != null && !"".equals(values[i])) {
                    return i;
                }
                first = first < 0 ? i : first;
            }
        }
        return first;
    }

    private static Object[] values(Row row, int size) {
        Object[] values = new Object[size];
        for (int i = 0; i < size; i++) {
            values[i] = row.get(i);
        }
        return values;
    }

    private static Long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    /** The sum of two numbers, null counting as nothing; decimal when either is. */
    private static Object add(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
        }
        return ((Number) a).longValue() + ((Number) b).longValue();
    }
}
