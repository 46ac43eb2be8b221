package device;

/**
 * A Bluetooth device seen during discovery: its advertised name and its hardware address.
 * CardReaderManager and CardReader fill one per FOUND broadcast and hand it to their callbacks.
 */
public class DiscoveredDevice {
    private String name;
    private String address;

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
}
