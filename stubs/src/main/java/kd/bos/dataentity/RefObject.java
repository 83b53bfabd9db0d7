/* Stand-in for the host platform: a holder that a method fills with a value (an out parameter). */
package kd.bos.dataentity;

public class RefObject<T> {

    private T value;

    public RefObject() {
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
