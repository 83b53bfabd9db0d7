/* Stand-in for the host platform: an entity type, the header of a form or one of its entries. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
