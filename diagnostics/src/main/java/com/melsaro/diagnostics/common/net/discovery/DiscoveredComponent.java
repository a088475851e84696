package com.melsaro.diagnostics.common.net.discovery;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

/**
 * A component found by DiscoveryService in response to a discovery request.
 * Immutable.
 */
public final class DiscoveredComponent {

    /**
     * A fixed prefix on every serialized component; read() drops replies that do not start with
     * it.
     */
    private static final byte[] MAGIC_BYTES = {0x0F, 0x4D, (byte) 0xB3, 0x1B};

    private final ComponentType type;
    private final String version;
    private final Properties config;
    private final InetAddress address;

    /**
     * Creates a discovered component description.
     *
     * @param type            type of this component
     * @param version         the version string of this component
     * @param config          list of arbitrary properties describing this component.
     *                        The numbers and content of entries in this Properties must be considered arbitrary.
     * @param addressOverride the address this component runs on
     */
    DiscoveredComponent(ComponentType type, String version, Properties config, InetAddress addressOverride) {
        this.type = type;
        this.version = version;
        this.config = config;
        this.address = addressOverride;
    }

    /**
     * @return a printable description of this discovered component
     */
    public String toString() {
        return "DiscoveredComponent{" + type + " v" + version + " @ " +
                address.getHostName() + '[' + address.getHostAddress() + "] " + config + "}";
    }

    /**
     * @return the type of this component
     */
    public ComponentType getType() {
        return type;
    }

    /**
     * Object equality (semantic, not identity)
     *
     * @param o object to test for equality
     * @return true if this discovered component is equal to the object
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DiscoveredComponent)) return false;

        final DiscoveredComponent discoveredComponent = (DiscoveredComponent) o;

        // Equality includes the address, so the same component seen from two addresses counts as
        // two results in a HashSet.
        if (address != null ? !address.equals(discoveredComponent.address) : discoveredComponent.address != null) return false;
        if (config != null ? !config.equals(discoveredComponent.config) : discoveredComponent.config != null) return false;
        if (type != null ? !type.equals(discoveredComponent.type) : discoveredComponent.type != null) return false;
        if (version != null ? !version.equals(discoveredComponent.version) : discoveredComponent.version != null) return false;

        return true;
    }

    /**
     * Object hashcode
     *
     * @return hashcode
     */
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 29 * result + (version != null ? version.hashCode() : 0);
        result = 29 * result + (config != null ? config.hashCode() : 0);
        result = 29 * result + (address != null ? address.hashCode() : 0);
        return result;
    }

    /**
     * @return the version String of this component
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the address this component runs on
     */
    public InetAddress getAddress() {
        return address;
    }

    /**
     * Returns a property associated with this component
     *
     * @param name the name of the property to return
     * @return the property value of a property with the given name
     */
    public String getProperty(String name) {
        return config.getProperty(name);
    }

    /**
     * Returns a property associated with this component
     *
     * @param name         the name of the property to return
     * @param defaultValue the value to return if the property is not found
     * @return the property value of a property with the given name
     */
    public String getProperty(String name, String defaultValue) {
        return config.getProperty(name, defaultValue);
    }


    /**
     * Returns the entire config properties
     *
     * @return the entire config properties
     */
    Properties getConfig() {
        return config;
    }

    /**
     * Layout: magic, int type id, UTF version, int entry count, then UTF key and value pairs.
     * read() must mirror this order exactly.
     */
    void write(DataOutput output) throws IOException {
        output.write(MAGIC_BYTES);
        output.writeInt(type.getId());
        output.writeUTF(version);
        Map.Entry[] entries = config.entrySet().toArray(new Map.Entry[config.size()]);
        output.writeInt(entries.length);
        for (int i = 0; i < entries.length; i++) {
            // Keys and values are written as strings, so non-string property objects come back as
            // their string form.
            output.writeUTF(String.valueOf(entries[i].getKey()));
            output.writeUTF(String.valueOf(entries[i].getValue()));
        }
    }

    byte[] getSerialized() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            DataOutput out = new DataOutputStream(baos);
            write(out);
            return baos.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream never throws IOException
            DiscoveryService.LOGGER.severe("IOException writing to ByteArrayOutputStream? " + e, e);
            return null;
        }

    }

    static DiscoveredComponent read(DataInput input, InetAddress from) throws IOException {
        byte[] magic = new byte[MAGIC_BYTES.length];
        input.readFully(magic);
        if (!Arrays.equals(magic, MAGIC_BYTES)) {
            // The array is concatenated with a string, which prints the array's identity, not its
            // bytes.
            DiscoveryService.LOGGER.debug("Dropped DiscoveredComponent reply, bad magic: ('" + magic + "') from " + from);
            return null;
        }
        int type = input.readInt();
        String version = input.readUTF();
        Properties config = new Properties();
        String key, value;
        int count;
        count = input.readInt();

        // The count comes from the packet; the loop stops on EOFException if the packet holds
        // fewer entries.
        for (int i = 0; i < count; i++) {
            key = input.readUTF();
            value = input.readUTF();
            config.put(key, value);
        }
        return new DiscoveredComponent(ComponentType.getTypeFromId(type), version, config, from);
    }

}
