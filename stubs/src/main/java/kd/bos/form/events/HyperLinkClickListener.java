/* Stand-in for the host platform: listens to an entry grid's hyperlink clicks. */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
