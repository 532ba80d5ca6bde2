package kd.tmc.am.common.resource;

/** Stand-in for the am common module's text resources (the tip the code uses). */
public class AmBizResource {

    public String getTipDatalose() {
        return "数据丢失，请刷新后重试。";
    }
}
