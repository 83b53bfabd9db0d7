/* Stand-in for the host platform: one step of a wizard, with its title and status. */
package kd.bos.form.control;

public class StepsOption {

    private String title;
    private String status;

    public StepsOption() {
    }

    public StepsOption(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
