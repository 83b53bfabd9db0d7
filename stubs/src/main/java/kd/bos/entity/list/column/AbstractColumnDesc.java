/* Stand-in for the host platform: the description of a list column whose cells are packaged. */
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {

    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
