package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

/** Stand-in for the treasury library's virtual account helper. */
public class VisibleVirtualAcctHelper {

    /** The condition that leaves out virtual accounts. */
    public static QFilter notVirtualAcctQf() {
        return new QFilter("isvirtual", "=", false);
    }
}
