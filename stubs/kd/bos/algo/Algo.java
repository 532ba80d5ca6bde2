package kd.bos.algo;

/** Stand-in for the platform's algo entry point: gives builders of in-memory data sets. */
public class Algo {
    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
