package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's join builder: rows of the left set matched on key columns (numbers by
 * value); a row without a match gets nulls on the right (a left join), several matches give several rows.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<int[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new int[]{left.index(leftField), right.index(rightField)});
        return this;
    }

    /** Select items of each side, {@code expr [as] alias} as in DataSet.select; not called = all columns. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Expr.Item> leftItems = left.items(leftFields);
        List<Expr.Item> rightItems = right.items(rightFields);
        int[] leftKey = on.stream().mapToInt(k -> k[0]).toArray();
        int[] rightKey = on.stream().mapToInt(k -> k[1]).toArray();
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] row : right.rows()) {
            List<Object> key = Expr.key(row, rightKey);
            if (!key.contains(null)) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[]> none = Collections.singletonList(new Object[right.getRowMeta().getFields().length]);
        List<Expr.Item> all = new ArrayList<>(leftItems);
        all.addAll(rightItems);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : left.rows()) {
            for (Object[] match : index.getOrDefault(Expr.key(row, leftKey), none)) {
                Object[] values = new Object[all.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = all.get(i).node.eval(i < leftItems.size() ? row : match);
                }
                out.add(values);
            }
        }
        return new DataSet(DataSet.meta(all), out);
    }
}
