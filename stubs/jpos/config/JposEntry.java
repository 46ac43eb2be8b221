// Stand-in for the JavaPOS configuration entry bundled with the receipt printer SDK (not served):
// one configured device, named by its logical name, with string properties.
package jpos.config;

public interface JposEntry {
    String LOGICAL_NAME_PROP_NAME = "logicalName";

    String getLogicalName();

    /** The value of a property, or null. */
    Object getPropertyValue(String name);
}
