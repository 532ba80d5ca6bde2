package kd.bos.form.events;

/** Stand-in for the platform's listener of hyperlink cells. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
