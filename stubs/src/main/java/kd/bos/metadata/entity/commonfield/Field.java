/* Stand-in for the host platform: the metadata of a field, by its type. */
package kd.bos.metadata.entity.commonfield;

public abstract class Field {

    /** Stand-in: the field type's name (text, decimal). */
    public abstract String getType();
}
