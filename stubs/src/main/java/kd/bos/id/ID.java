/* Stand-in for the host platform: new ids, from the store's sequence. */
package kd.bos.id;

import standin.Store;

public class ID {

    public static long genLongId() {
        return Store.get().newId();
    }
}
