package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's data set builder: rows appended in order under a RowMeta. */
public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row.clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, rows);
    }
}
