/*
 * Stand-in for the host platform: the scope of data sets made in it. The stand-in's data sets
 * hold their rows in memory, so closing the scope has nothing to release.
 */
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
