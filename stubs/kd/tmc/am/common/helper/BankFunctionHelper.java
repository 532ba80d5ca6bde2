package kd.tmc.am.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the am common module's bank function helper. What "upgrade" changes in the filters is not
 * knowable from its name and caller; this does the least that lets the caller's query run: it leaves the
 * filters as they are.
 */
public class BankFunctionHelper {

    public static void upgrade(List<QFilter> filters) {
    }
}
