package app.device;

/**
 * A Bluetooth reader found by discovery: its name (the model, such as "KIS-BTR2000") and its MAC
 * address.
 */
public class DeviceInfo {
    private String name;
    private String address;

    public DeviceInfo() {
    }

    public DeviceInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return name + " [" + address + "]";
    }
}
