/* Stand-in for the host platform: the metadata of a decimal field. */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {

    @Override
    public String getType() {
        return "decimal";
    }
}
