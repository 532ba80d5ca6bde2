package kd.bos.algo;

/** Stand-in for the platform's join types. */
public enum JoinType {
    LEFT
}
