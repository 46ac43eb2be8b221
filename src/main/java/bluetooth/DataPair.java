/*
 * Mutable name/value holder for onInfo; setValues replaces both fields.
 */
package bluetooth;

public class DataPair {
    public String name = null;

    public String value = null;

    public void setValues(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
