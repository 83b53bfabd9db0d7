/* Stand-in for the host platform: marks the properties that are fields of a form. */
package kd.bos.entity.property;

public interface IFieldHandle {
}
