/*
 * Plays one report form as an object that is both its view and its model, with fields, controls
 * and the report list built from JSON metadata. Actions that reach the plug-in go through request,
 * which creates a fresh plug-in only for an outermost request. A refresh asked for during a
 * request runs as a search after that request ends. runSearch builds a ReportQueryParam from the
 * field values, passes it through the plug-in's query events and the data plug-in, and hands the
 * DataSet's rows to showRows. convert normalises every value entering a field, and takeLog hands
 * out and clears the collected lines.
 */
package kd.bos.report.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.exception.TmcBizException;

/**
 * Stand-in for the platform's report form runtime: one open report form, built from its metadata
 * (classpath resource {@code <formId>.json}: plug-in classes, filter fields, controls, list columns),
 * with its view, model and plug-in, and the user's actions on it (set a field, search, pick, click a
 * hyperlink, select rows, run an operation, close a shown form). What the platform would show is
 * collected as readable lines, see {@link #takeLog()}.
 */
public class ReportForm implements IReportView, IDataModel {
    private static final String LIST = "reportlistap";

    private final String formId;
    private final String pageId;
    private final JSONObject fields;
    private final String dataPlugin;
    private final String pluginClass;
    private AbstractReportFormPlugin plugin;
    private int depth;
    private boolean refreshPending;
    private final ReportShowParameter showParameter = new ReportShowParameter();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> mustInputShown = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private ReportQueryParam queryParam = new ReportQueryParam();
    private TreeReportListEvent tree;
    private boolean searched;

    /**
     * Builds the form (model with the fields' defaults, view, controls, plug-in) of app "am";
     * {@link #open()} then fires the plug-in's opening events.
     */
    public ReportForm(String formId, String pageId, Map<String, Object> customParams, ReportQueryParam queryParam) {
        JSONObject meta = readMeta(formId);
        this.formId = formId;
        this.pageId = pageId == null ? formId : pageId;
        this.fields = meta.getJSONObject("fields");
        this.dataPlugin = meta.getString("dataPlugin");
        showParameter.setFormId(formId);
        showParameter.setAppId("am");
        if (customParams != null) {
            showParameter.getCustomParams().putAll(customParams);
        }
        if (queryParam != null) {
            showParameter.setReportQueryParam(queryParam);
        }
        for (String key : fields.keySet()) {
            FieldEdit edit = type(key).endsWith("basedata") ? new BasedataEdit() : new FieldEdit();
            edit.setMustInput(fields.getJSONObject(key).getBooleanValue("mustInput"));
            controls.put(key, edit);
            values.put(key, convert(key, fields.getJSONObject(key).get("default")));
        }
        for (Object key : meta.getJSONArray("controls")) {
            controls.put((String) key, LIST.equals(key) ? new ReportList(columns(meta.getJSONArray("columns")))
                : "reportfilterap".equals(key) ? new ReportFilter(this::search) : new Control());
        }
        this.pluginClass = meta.getString("plugin");
    }

    /** Fires initialize, registerListener, initDefaultQueryParam, afterCreateNewData, beforeBindData, afterBindData. */
    public ReportForm open() {
        log("opened " + formId + " (page " + pageId + "), defaults: " + values.entrySet().stream()
            .filter(e -> !isEmpty(e.getValue())).map(e -> e.getKey() + "=" + fmt(e.getValue())).collect(Collectors.joining(", ")));
        EventObject event = new EventObject(this);
        request(() -> {
            plugin.initDefaultQueryParam(queryParam);
            plugin.afterCreateNewData(event);
            plugin.beforeBindData(event);
            plugin.afterBindData(event);
        });
        return this;
    }

    /**
     * Runs one request, as the platform does: a new plug-in (view and query param set, initialize,
     * registerListener, the former plug-in's listeners dropped), unless a request runs already; a
     * refresh asked for on the way follows as a request of its own.
     */
    private void request(Runnable action) {
        if (depth == 0) {
            for (Control control : controls.values()) {
                if (control instanceof BasedataEdit) {
                    ((BasedataEdit) control).getBeforeF7SelectListeners().clear();
                } else if (control instanceof ReportList) {
                    ((ReportList) control).getHyperClickListeners().clear();
                }
            }
            plugin = pluginClass == null ? new AbstractReportFormPlugin() { } : (AbstractReportFormPlugin) newInstance(pluginClass);
            plugin.setView(this, this);
            plugin.setQueryParam(queryParam);
            plugin.initialize();
            plugin.registerListener(new EventObject(this));
        }
        depth++;
        try {
            action.run();
        } finally {
            depth--;
        }
        if (depth == 0 && refreshPending) {
            refreshPending = false;
            search();
        }
    }

    // ---- model

    @Override
    public Object getValue(String key) {
        field(key);
        return values.get(key);
    }

    /** Sets a field (see {@link #convert}); a change is shown and fires propertyChanged. */
    @Override
    public void setValue(String key, Object value) {
        Object old = getValue(key);
        Object now = convert(key, value);
        if (!fmt(old).equals(fmt(now))) {
            values.put(key, now);
            log("value " + key + " = " + fmt(now));
            request(() -> plugin.propertyChanged(new PropertyChangedArgs(this, key, new ChangeData[] {new ChangeData(now)})));
        }
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(formId);
    }

    // ---- view

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
        log("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration is dropped in this stub, so the tip is recorded exactly like the
        // one-argument call, unlike the platform, which uses it for how long the tip stays shown.
        showTipNotification(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        log("show form " + describe(parameter));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
        log("visible " + visible + ": " + String.join(", ", keys));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /** Runs the search again when there was one (after the running request). */
    @Override
    public void refresh() {
        if (searched && depth > 0) {
            refreshPending = true;
        } else if (searched) {
            search();
        } else {
            log("refresh");
        }
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    // ---- user actions

    /**
     * Search: refused with a tip when a must-input field is empty; else one filter item per field
     * (null for an empty multi-basedata field), verifyQuery, beforeQuery, setTreeReportList, the
     * data plug-in's query(param, null), the rows into the list. A TmcBizException on the way is
     * shown as an error tip.
     */
    public void search() {
        request(this::runSearch);
    }

    private void runSearch() {
        searched = true;
        List<String> empty = fields.keySet().stream()
            .filter(k -> ((FieldEdit) controls.get(k)).isMustInput() && isEmpty(values.get(k))).collect(Collectors.toList());
        if (!empty.isEmpty()) {
            showTipNotification("请填写必录项：" + String.join("、", empty) + "。");
            return;
        }
        ReportQueryParam param = new ReportQueryParam();
        for (String key : fields.keySet()) {
            Object value = values.get(key);
            if (value instanceof MulBasedataDynamicObjectCollection) {
                DynamicObjectCollection objects = new DynamicObjectCollection();
                ((MulBasedataDynamicObjectCollection) value).forEach(d -> objects.add(d.getDynamicObject("fbasedataid")));
                value = objects.isEmpty() ? null : objects;
            }
            param.getFilter().addFilterItem(key, value);
        }
        queryParam = param;
        plugin.setQueryParam(param);
        try {
            if (!plugin.verifyQuery(param)) {
                return;
            }
            plugin.beforeQuery(param);
            tree = new TreeReportListEvent(this);
            plugin.setTreeReportList(tree);
            log("query filter: " + param.getFilter().getFilterItems().stream().filter(i -> !isEmpty(i.getValue()))
                .map(i -> i.getPropName() + "=" + fmt(i.getValue())).collect(Collectors.joining("; ")));
            Map<String, QFilter> comm = param.getFilter().getCommFilter();
            log("comm filters: " + (comm.isEmpty() ? "none" : comm.entrySet().stream()
                .map(e -> e.getKey() + ": " + e.getValue()).collect(Collectors.joining("; "))));
            log("tree: " + (tree.isTreeReportList() ? "on" + (tree.getTreeExpandColId() == null ? "" : ", expands on "
                + tree.getTreeExpandColId()) : "off"));
            List<DynamicObject> rows = new ArrayList<>();
            DataSet ds = dataPlugin == null ? null : ((AbstractReportListDataPlugin) newInstance(dataPlugin)).query(param, null);
            if (ds != null) {
                String[] names = ds.getRowMeta().getFieldNames();
                for (Row row : ds) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (int i = 0; i < names.length; i++) {
                        map.put(names[i], row.get(i));
                    }
                    rows.add(new DynamicObject(null, map));
                }
            }
            showRows(rows);
        } catch (TmcBizException e) {
            tips.add(e.getMessage());
            log("error tip: " + e.getMessage());
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts rows (field name to value; whole numbers become Long) into the report list, as a data plug-in would. */
    public void putRows(List<? extends Map<String, Object>> rows) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            row.forEach((k, v) -> map.put(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
            objects.add(new DynamicObject(null, map));
        }
        showRows(objects);
    }

    /**
     * Opens the picker of a basedata field: fires its before-F7 listeners, then lists the rows of the
     * field's entity passing the field's filter, the listeners' filters, the list filter and the
     * "range" of ids (nothing when a listener cancels).
     */
    public List<DynamicObject> pick(String key) {
        String entity = field(key).getString("entity");
        if (!type(key).endsWith("basedata")) {
            throw new IllegalArgumentException(key + " is not a basedata field");
        }
        BasedataEdit edit = getControl(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, parameter);
        request(() -> edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(event)));
        if (event.isCancel()) {
            log("picker " + key + ": cancelled");
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.add(0, edit.getQFilter());
        filters.add(parameter.getListFilterParameter().getFilter());
        Object range = parameter.getCustomParam("range");
        filters.add(range == null ? null : new QFilter("id", "in", range));
        filters.removeIf(Objects::isNull);
        List<DynamicObject> rows = EntityStore.match(entity, filters.toArray(new QFilter[0]));
        log("picker " + key + " lists " + entity + " where " + (filters.isEmpty() ? "(all)"
            : filters.stream().map(String::valueOf).collect(Collectors.joining("; "))) + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            log("  " + row.getPkValue() + " " + row.getValues().get("number") + " " + row.getValues().get("name"));
        }
        return rows;
    }

    /** Clicks the hyperlink cell of a list row (0-based) and field. */
    public void click(int row, String field) {
        ReportList list = getControl(LIST);
        log("click row " + row + ", " + field);
        HyperLinkClickEvent event = new HyperLinkClickEvent(list, field, row);
        request(() -> new ArrayList<>(list.getHyperClickListeners()).forEach(listener -> listener.hyperLinkClick(event)));
    }

    /** Selects list rows (0-based). */
    public void select(int... rows) {
        ((ReportList) getControl(LIST)).getEntryState().setSelectedRows(rows);
        log("selected rows " + Arrays.toString(rows));
    }

    /** Runs an operation: beforeDoOperation, then afterDoOperation with a successful result. */
    public void operate(String operateKey) {
        AbstractOperate operate = new AbstractOperate(operateKey) { };
        log("operation " + operateKey);
        // Unlike the platform, which runs the operation's service between these two events,
        // nothing executes here and the result always reports success.
        request(() -> {
            plugin.beforeDoOperation(new BeforeDoOperationEventArgs(operate));
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, new OperationResult(true)));
        });
    }

    /** Closes the last shown form of this id; its close callback goes to the plug-in it names. */
    public void close(String shownFormId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            if (shownFormId.equals(shownForms.get(i).getFormId())) {
                CloseCallBack callBack = shownForms.remove(i).getCloseCallBack();
                log("closed " + shownFormId);
                if (callBack != null && callBack.getControllerClassName().equals(pluginClass)) {
                    log("close callback " + callBack.getActionId());
                    request(() -> plugin.closedCallBack(new ClosedCallBackEvent(this)));
                }
                return;
            }
        }
        throw new IllegalArgumentException("no shown form " + shownFormId);
    }

    // ---- state

    /** The lines shown since the last call, must-input changes last; clears them. */
    public List<String> takeLog() {
        controls.forEach((key, control) -> {
            if (control instanceof FieldEdit
                && ((FieldEdit) control).isMustInput() != mustInputShown.getOrDefault(key, false)) {
                mustInputShown.put(key, ((FieldEdit) control).isMustInput());
                log("must-input " + key + ": " + ((FieldEdit) control).isMustInput());
            }
        });
        List<String> lines = new ArrayList<>(log);
        log.clear();
        return lines;
    }

    public ReportList getReportList() {
        return getControl(LIST);
    }

    /** The query parameter of the last search (before one, the default one). */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The tree setting of the last search, or null. */
    public TreeReportListEvent getTree() {
        return tree;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Visible unless set hidden. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    // ---- helpers

    private void log(String line) {
        log.add(line);
    }

    private void showRows(List<DynamicObject> rows) {
        ReportList list = getControl(LIST);
        list.getRows().clear();
        list.getRows().addAll(rows);
        List<String> keys = new ArrayList<>();
        if (!list.getColumns().isEmpty()) {
            log("columns: " + columnText(list.getColumns(), keys));
        }
        log("rows: " + rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i).getValues();
            log("  " + i + ": " + (keys.isEmpty() ? row.keySet() : keys).stream().map(k -> k + "=" + fmt(row.get(k)))
                .collect(Collectors.joining(", ")));
        }
    }

    /** The visible columns in order ("key caption", groups as "caption[...]"); their keys go to keys. */
    private static String columnText(List<AbstractReportColumn> columns, List<String> keys) {
        List<String> parts = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                String children = columnText(((ReportColumnGroup) column).getChildren(), keys);
                if (!children.isEmpty()) {
                    parts.add(column.getCaption() + "[" + children + "]");
                }
            } else if (!((ReportColumn) column).isHide()) {
                keys.add(((ReportColumn) column).getFieldKey());
                parts.add(((ReportColumn) column).getFieldKey() + " " + column.getCaption());
            }
        }
        return String.join(" | ", parts);
    }

    private static List<AbstractReportColumn> columns(JSONArray array) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (Object item : array == null ? Collections.emptyList() : array) {
            JSONObject column = (JSONObject) item;
            columns.add(column.containsKey("children")
                ? new ReportColumnGroup(column.getString("caption"), columns(column.getJSONArray("children")))
                : new ReportColumn(column.getString("key"), column.getString("caption")));
        }
        return columns;
    }

    private JSONObject field(String key) {
        JSONObject field = fields.getJSONObject(key);
        if (field == null) {
            throw new IllegalArgumentException(formId + " has no field " + key);
        }
        return field;
    }

    private String type(String key) {
        return field(key).getString("type");
    }

    /**
     * A value as the field holds it. basedata: the entity row of an id, an object as is, or null.
     * mulbasedata: never null; rows holding "fbasedataid" for a collection of objects or ids, an
     * array of ids or comma-separated ids. date: a Date, "yyyy-MM-dd" or "today". checkbox: true
     * for true/"true"/"1". combo, multicombo: one of the field's items; a multicombo is kept as ",a,b,".
     */
    private Object convert(String key, Object value) {
        JSONObject field = field(key);
        String type = field.getString("type");
        if ("checkbox".equals(type)) {
            return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
        }
        if ("mulbasedata".equals(type)) {
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
            Collection<?> items = value == null ? Collections.emptyList() : value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof String ? Arrays.asList(((String) value).split(",")) : Collections.singletonList(value);
            for (Object item : items) {
                DynamicObject object = ref(field, item);
                if (object != null) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("fbasedataid", object);
                    rows.add(new DynamicObject(null, row));
                }
            }
            return rows;
        }
        if (value == null || "basedata".equals(type)) {
            return ref(field, value);
        }
        if ("date".equals(type) && value instanceof String) {
            return "today".equals(value) ? Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant())
                : parseDate((String) value);
        }
        JSONArray items = field.getJSONArray("items");
        if (type.endsWith("combo") && value instanceof String) {
            for (String item : ((String) value).split(",")) {
                if (!item.isEmpty() && items != null && !items.contains(item)) {
                    throw new IllegalArgumentException(key + " has no item " + item);
                }
            }
            if (type.equals("multicombo") && !((String) value).startsWith(",")) {
                return "," + value + ",";
            }
        }
        return value;
    }

    private static DynamicObject ref(JSONObject field, Object value) {
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return object.getEntityName() == null && object.getValues().containsKey("fbasedataid")
                ? object.getDynamicObject("fbasedataid") : object;
        }
        Object id = value instanceof Number ? (Object) ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        return EntityStore.get(field.getString("entity"), id);
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a yyyy-MM-dd date: " + text);
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    /** A readable value: objects as id(name), dates as yyyy-MM-dd[ HH:mm:ss], long texts shortened. */
    static String fmt(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Map<String, Object> map = object.getValues();
            if (object.getEntityName() == null) {
                return map.containsKey("fbasedataid") ? fmt(map.get("fbasedataid")) : fmt(map.entrySet());
            }
            Object name = map.get("name") != null ? map.get("name") : map.get("number");
            return object.getPkValue() + (name == null ? "" : "(" + name + ")");
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(ReportForm::fmt).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof Object[]) {
            return fmt(Arrays.asList((Object[]) value));
        }
        if (value instanceof Map.Entry) {
            return ((Map.Entry<?, ?>) value).getKey() + "=" + fmt(((Map.Entry<?, ?>) value).getValue());
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        String text = String.valueOf(value);
        return text.length() > 80 ? text.substring(0, 20) + "...(" + text.length() + " chars)" : text;
    }

    private static String describe(FormShowParameter p) {
        StringBuilder text = new StringBuilder(p.getFormId() + " (" + p.getOpenStyle().getShowType() + ")");
        if (p instanceof BaseShowParameter) {
            text.append(", pk ").append(((BaseShowParameter) p).getPkId()).append(", ").append(((BaseShowParameter) p).getStatus());
        }
        if (p instanceof ListShowParameter) {
            text.append(", list of ").append(((ListShowParameter) p).getBillFormId()).append(" where ")
                .append(((ListShowParameter) p).getListFilterParameter().getFilter());
        }
        if (p instanceof ReportShowParameter && !((ReportShowParameter) p).getReportQueryParam().getFilter().getFilterItems().isEmpty()) {
            text.append(", query ").append(fmt(((ReportShowParameter) p).getReportQueryParam().getFilter().getFilterItems()
                .stream().map(i -> Map.entry(i.getPropName(), String.valueOf(i.getValue()))).collect(Collectors.toList())));
        }
        if (p.getParentFormId() != null) {
            text.append(", parent ").append(p.getParentFormId());
        }
        if (!p.getCustomParams().isEmpty()) {
            text.append(", params ").append(fmt(p.getCustomParams().entrySet()));
        }
        if (p.getCloseCallBack() != null) {
            text.append(", close callback ").append(p.getCloseCallBack().getActionId());
        }
        return text.toString();
    }

    private static JSONObject readMeta(String formId) {
        try (InputStream in = ReportForm.class.getResourceAsStream("/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for form " + formId);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
