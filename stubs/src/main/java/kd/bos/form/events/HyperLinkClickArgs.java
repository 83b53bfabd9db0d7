/* Stand-in for the host platform: a hyperlink click, as a plug-in event with a cancel. */
package kd.bos.form.events;

public class HyperLinkClickArgs extends HyperLinkClickEvent {

    private static final long serialVersionUID = 1L;

    private boolean cancel;
    private HyperLinkClickEvent event;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }

    /** The plug-in event of a click given as its own event (a bill list's hyperlink click). */
    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event.getSource(), event.getFieldName(), event.getRowIndex());
        this.event = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event == null ? this : event;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
