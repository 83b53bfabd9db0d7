/* Stand-in for the host platform: the data set engine; here it only opens a scope. */
package kd.bos.algo;

public class Algo {

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
