/*
 * Holds one mutable long that every holder of the instance sees change.
 */
package app.tables;

public class SignatureHolder {
    public long value;

    public SignatureHolder(long value) {
        this.value = value;
    }
}
