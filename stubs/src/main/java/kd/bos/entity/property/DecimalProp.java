/* Stand-in for the host platform: a decimal field property. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
        setKind("decimal");
    }
}
