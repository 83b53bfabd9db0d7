/* Stand-in for the host platform: makes the data lock service. */
package kd.bos.mutex;

public final class MutexFactory {

    private MutexFactory() {
    }

    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
