package kd.bos.form;

/** Stand-in for the platform's open style of a shown form. */
public class OpenStyle {
    private ShowType showType;
    private String inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(String inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
