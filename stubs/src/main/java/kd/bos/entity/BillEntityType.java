/* Stand-in for the host platform: the type of a bill's main entity, with its main org field. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String mainOrg;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    /** The key of the bill's main org field (from the metadata's mainOrg), or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    @Override
    public BillEntityType copyType() {
        BillEntityType copy = (BillEntityType) super.copyType();
        copy.mainOrg = mainOrg;
        return copy;
    }
}
