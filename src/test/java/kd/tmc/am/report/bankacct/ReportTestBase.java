/*
 * Shared fixture for the report tests: before each test it loads the example entities and sets the
 * request context, and ui feeds launcher lines to one Launcher whose printed output is captured
 * and checked for an error marker. The protected form field holds the form the latest ui call left
 * open, or one a test assigned directly, and the row, column, total and tip readers read from it.
 * Static helpers build parameter values such as maps, basedata collections and dates, move example
 * dates, and compare numbers by value. assertOrgTree checks the org tree layout and the sums that
 * the tree reports share, against the org structure of view 1.
 */
package kd.tmc.am.report.bankacct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.runtime.Launcher;
import kd.bos.report.runtime.ReportForm;
import kd.bos.servicehelper.QueryServiceHelper;

/** The example data, a user at a launcher, and short ways to read what the forms show. */
abstract class ReportTestBase {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Autoflush on, so all a launcher line printed is in the buffer when execute returns.
     */
    private final Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
    protected ReportForm form;

    @BeforeEach
    void loadExample() {
        // Example rows are loaded here at the start of every test; setDate and set calls then
        // change those loaded rows.
        EntityStore.load("example/data.json");
        RequestContext.set(1, 101);
    }

    /** Runs launcher lines on the form opened last; fails when one shows an error. */
    protected ReportForm ui(String... lines) {
        for (String line : lines) {
            // Cleared before each line, so the error check sees only that line's output.
            out.reset();
            launcher.execute(line);
            String shown = out.toString(StandardCharsets.UTF_8);
            // The failure message is the whole shown output of the failing line.
            assertFalse(shown.contains("  error: "), shown);
        }
        // The form is read after all lines have run, so one call may open a form and then set and
        // search on it.
        form = launcher.getForm();
        return form;
    }

    protected List<DynamicObject> rows() {
        return form.getReportList().getRows();
    }

    /** The first shown row whose key holds the value (compared as text). */
    protected DynamicObject row(String key, Object value) {
        // Values are compared as text, so a Long 1001 in a row matches an int 1001 or the string
        // "1001"; an empty cell reads as "null".
        return rows().stream().filter(r -> String.valueOf(value).equals(String.valueOf(r.get(key))))
            .findFirst().orElseThrow(() -> new AssertionError("no row " + key + "=" + value));
    }

    protected DynamicObject total() {
        // The last shown row; an empty list throws here.
        return rows().get(rows().size() - 1);
    }

    static List<Object> pks(List<DynamicObject> objects) {
        return objects.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    protected List<String> col(String key) {
        return rows().stream().map(r -> String.valueOf(r.get(key))).collect(Collectors.toList());
    }

    protected List<String> tips() {
        return form.getTips();
    }

    static BigDecimal num(Object value) {
        // BigDecimal.equals counts scale, so trailing zeros are stripped: 6390.00 and 6390 both
        // become 6.39E+3 and compare equal; going through toString takes Long, Integer, BigDecimal
        // or String alike, and null stays null.
        return value == null ? null : new BigDecimal(value.toString()).stripTrailingZeros();
    }

    static void assertNum(Object expected, Object actual) {
        assertEquals(num(expected), num(actual));
    }

    static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static Date date(String day) {
        return date(LocalDate.parse(day));
    }

    /** Moves a date field of an example row, e.g. to a day relative to today. */
    static void setDate(String entity, long id, String field, LocalDate day) {
        // Changes the row held by the example store, so later queries and reports see the new
        // date.
        EntityStore.get(entity, id).set(field, date(day));
    }

    static DynamicObjectCollection objs(String entity, long... ids) {
        DynamicObjectCollection objects = new DynamicObjectCollection();
        for (long id : ids) {
            objects.add(EntityStore.get(entity, id));
        }
        return objects;
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values come in pairs: an odd count throws, a repeated key keeps the later
        // value, and the returned HashMap can still be changed.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The ids of the accounts (bd_accountbanks) passing the filters. */
    static Set<Long> accounts(QFilter... filters) {
        // A TreeSet, so assertion messages show the ids sorted and the set compares equal to one
        // from ids().
        Set<Long> ids = new TreeSet<>();
        for (Row row : QueryServiceHelper.queryDataSet("test", "bd_accountbanks", "id", filters, null)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    static Set<Long> ids(long... ids) {
        Set<Long> set = new TreeSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }

    /** The open, closed, change, freeze, begin and end counts of a change summary row. */
    static String counts(DynamicObject row) {
        return Arrays.stream(new String[] {"open", "closed", "change", "freeze", "begin_account", "end_account"})
            .map(k -> num(row.get(k)).toPlainString()).collect(Collectors.joining(" "));
    }

    /** The 2026 journal rows of accounts 1001 (three) and 1002 (one) moved into today's six-month window. */
    static void moveJournalIntoWindow() {
        LocalDate today = LocalDate.now();
        // Row 9 sits on the window's earliest day, six months back, and row 8 on today, so both
        // edges of the window are in use.
        setDate("cas_bankjournal", 6, "bizdate", today.minusMonths(3));
        setDate("cas_bankjournal", 7, "bizdate", today.minusMonths(2));
        setDate("cas_bankjournal", 8, "bizdate", today);
        setDate("cas_bankjournal", 9, "bizdate", today.minusMonths(6));
    }

    /** The ids of a multi-basedata value, as text. */
    static String orgIds(Object value) {
        // Each element wraps its org under fbasedataid; the list's toString gives text such as
        // "[101, 103]".
        return ((List<?>) value).stream().map(d -> String.valueOf(((DynamicObject) d).getDynamicObject("fbasedataid").getPkValue()))
            .collect(Collectors.toList()).toString();
    }

    /**
     * The shown rows form an org tree with a total row: org rows (rowid > 0) are the orgs holding
     * rows plus their ancestors among orgIds in the default view, each
     * before its own rows and under its nearest shown ancestor, carrying the stat sums of the rows
     * beneath; the last row is the total, counting each row once.
     */
    protected void assertOrgTree(List<Long> orgIds, String... stats) {
        // Parent links come from view 1 only; a root org maps to null.
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject node : EntityStore.rows("bos_org_structure")) {
            if (node.getLong("view") == 1L) {
                parents.put(node.getLong("org"), node.getValues().get("parent") == null ? null : node.getLong("parent"));
            }
        }
        List<DynamicObject> rows = rows();
        DynamicObject total = rows.get(rows.size() - 1);
        // The total row has neither rowid nor longnumber.
        assertNull(total.get("rowid"));
        assertNull(total.get("longnumber"));
        List<DynamicObject> leaves = new ArrayList<>();
        Set<Long> expectedOrgs = new HashSet<>();
        for (DynamicObject row : rows.subList(0, rows.size() - 1)) {
            // Detail rows have a negative rowid; pid names the org they belong to.
            if (row.getLong("rowid") < 0) {
                leaves.add(row);
                expectedOrgs.add(row.getLong("pid"));
                // Climbs the whole ancestor chain but keeps only ancestors in orgIds: for a row
                // under org C whose parent B is not in orgIds and grandparent A is, C and A are
                // expected and B is not.
                for (Long org = parents.get(row.getLong("pid")); org != null; org = parents.get(org)) {
                    if (orgIds.contains(org)) {
                        expectedOrgs.add(org);
                    }
                }
            }
        }
        Set<Long> shownOrgs = new HashSet<>();
        Long currentOrg = null;
        for (DynamicObject row : rows.subList(0, rows.size() - 1)) {
            long rowId = row.getLong("rowid");
            Long pid = row.get("pid") == null ? null : row.getLong("pid");
            // An org row's rowid is the org id itself.
            if (rowId > 0) {
                Long parent = parents.get(rowId);
                // Skips ancestors with no row of their own; in the C, B, A case C's pid must be A.
                while (parent != null && !expectedOrgs.contains(parent)) {
                    parent = parents.get(parent);
                }
                assertEquals(parent, pid, "parent of org " + rowId);
                // The parent org row must already have been shown above.
                assertTrue(pid == null || shownOrgs.contains(pid), "org " + rowId + " after its parent");
                shownOrgs.add(rowId);
                currentOrg = rowId;
            } else {
                // A detail row belongs to the org row most recently shown above it.
                assertEquals(currentOrg, pid, "row " + rowId + " under the org row before it");
            }
        }
        // No org row may be missing or extra.
        assertEquals(expectedOrgs, shownOrgs);
        for (String stat : stats) {
            for (DynamicObject org : rows) {
                if (org.get("rowid") != null && org.getLong("rowid") > 0) {
                    String longNumber = org.getString("longnumber");
                    // Appending "!" to both sides matches whole longnumber segments: org A!B
                    // covers A!B and A!B!C but not A!BC.
                    assertNum(sum(leaves.stream().filter(l -> (l.getString("longnumber") + "!").startsWith(longNumber + "!"))
                        .collect(Collectors.toList()), stat), org.get(stat));
                }
            }
            // The total is summed over detail rows only, so nested org rows are not counted twice.
            assertNum(sum(leaves, stat), total.get(stat));
        }
    }

    private static BigDecimal sum(List<DynamicObject> rows, String key) {
        // Empty cells count as zero.
        return rows.stream().map(r -> num(r.get(key) == null ? 0 : r.get(key))).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
