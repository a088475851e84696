/*
 * Holds a probe's registration details on top of the shared registration data: JVM description,
 * mode, points file name, and lists of property files and properties. The object can be filled in
 * three ways: through the setters and add methods, from the binary stream that writeObject
 * produces via readObject(DataInput), or from a JSON record via readObject(JSONObject), which
 * reads each field through ParseJSONRegistrarInfoService. getInfoMap and toString present the same
 * state for display.
 */
package com.melsaro.diagnostics.common.net.registrar.health;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.json.org.JSONException;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProbeRegistrationInfo extends RegistrationInfo {

    private static final short BASE_VERSION = 1;

    /**
     * The empty-string defaults keep writeUTF from receiving null on a freshly built object;
     * giving a setter null would make writeObject fail.
     */
    private String jvmDescription = "";
    private String mode = "";
    private String pointsFile = "";
    private ArrayList<String> propertyFiles = new ArrayList<String>();
    private ArrayList<String> properties = new ArrayList<String>();

    /**
     * Set only by the JSON read path. The binary methods neither write nor read it, so it stays -1
     * after construction or a binary read.
     */
    int technologyType = -1;

    public int getTechnologyType() {
        return technologyType;
    }

    public ProbeRegistrationInfo() {

    }

    public ProbeRegistrationInfo(String newComponentID, String newName, String newHost, int newPort, String newType, String newLanID) {

        super(newComponentID, newName, newHost, newPort, newType, newLanID);
    }

    public ProbeRegistrationInfo(String newComponentID, String newName, String newHost, String newProtocol, int newPort, String newType, String newLanID) {
        super(newComponentID, newName, newHost, newPort, newType, newLanID, newProtocol);
    }

    public short getInfoType() {
        return PROBE_REGISTRATION_INFO_TYPE;
    }

    /**
     * Sets the JVM description.
     *
     * @param newJvmDescription the JVM description.
     */
    public void setJvmDescription(String newJvmDescription) {
        jvmDescription = newJvmDescription;
    }

    /**
     * Returns the JVM description.
     *
     * @return the JVM description.
     */
    public String getJvmDescription() {
        return jvmDescription;
    }

    /**
     * Sets the Probe's mode.
     *
     * @param newMode the Probe's mode.
     */
    public void setMode(String newMode) {
        mode = newMode;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Sets the points file name.
     *
     * @param newPointsFile the points file name.
     */
    public void setPointsFile(String newPointsFile) {
        pointsFile = newPointsFile;
    }

    /**
     * Returns the points file name.
     *
     * @return the points file name.
     */
    public String getPointsFile() {
        return pointsFile;
    }

    /**
     * Return a list of Probe property files.
     *
     * @return a list of Probe property files.
     */
    public List<String> getPropertyFiles() {
        return propertyFiles;
    }

    /**
     * Adds the given property file to the list of property files.
     *
     * @param newPropertyFile a property file.
     */
    public void addPropertyFile(String newPropertyFile) {
        propertyFiles.add(newPropertyFile);
    }

    /**
     * Returns a list of Probe properties.
     *
     * @return a list of Probe properties.
     */
    public List<String> getProperties() {
        return properties;
    }

    /**
     * Adds the given Probe property to the list of Probe properties.
     *
     * @param newProbeProperty a Probe property.
     */
    public void addProbeProperty(String newProbeProperty) {
        properties.add(newProbeProperty);
    }

    public byte getProtocolVersion() {
        // The version comes from a numeric attribute named "ProbeProtocolVersion". byteValue keeps
        // only the low 8 bits, so 5 gives 5 but 300 gives 44. When the attribute is absent, the
        // result is -1.
        Long longVersion = (Long) getNumericAttributeNamed("ProbeProtocolVersion");
        if (null != longVersion) {
            return longVersion.byteValue();
        } else {
            return -1;
        }
    }

    public void writeObject(DataOutput out) throws IOException {

        try {
            super.writeObject(out);

            // Layout after the superclass part: a version short, the three strings, then the
            // property file count and names, then the property count and names.
            // readObject(DataInput) reads in this order.
            out.writeShort(BASE_VERSION);
            out.writeUTF(jvmDescription);
            out.writeUTF(mode);
            out.writeUTF(pointsFile);
            out.writeInt(propertyFiles.size());
            Iterator<String> iterator = propertyFiles.iterator();
            while (iterator.hasNext()) {
                String nextFile = iterator.next();
                out.writeUTF(nextFile);
            }
            out.writeInt(properties.size());
            iterator = properties.iterator();
            while (iterator.hasNext()) {
                String nextProperty = iterator.next();
                out.writeUTF(nextProperty);
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            // Failures other than IOException, such as the NullPointerException writeUTF throws
            // for a null string, are rethrown as IOException keeping only the message.
            throw new IOException(e.getMessage());
        }
    }

    public void readObject(JSONObject jsonObject) throws JSONException {
        // Superclass fields are read first from the same object. The list values are comma-split
        // text appended to the existing lists, so a second read duplicates entries.
        super.readObject(jsonObject);
        jvmDescription = ParseJSONRegistrarInfoService.getJVMDescription(jsonObject);
        mode = ParseJSONRegistrarInfoService.getMode(jsonObject);
        pointsFile = ParseJSONRegistrarInfoService.getPointsFile(jsonObject);
        propertyFiles.addAll(ParseJSONRegistrarInfoService.getPropertyFiles(jsonObject));
        properties.addAll(ParseJSONRegistrarInfoService.getProperties(jsonObject));
        // Any failing accessor stops the read partway, and the fields assigned before it keep
        // their new values.
        technologyType = ParseJSONRegistrarInfoService.gettechnologyType(jsonObject);
    }

    public void readObject(DataInput in) throws IOException {

        try {
            super.readObject(in);

            // A newer version on the wire is only logged; decoding goes on with the version 1
            // layout.
            version = in.readShort();
            if (version > BASE_VERSION)
                LoggerManager.debug(ProbeRegistrationInfo.class, "Version 1 ProbeRegistrationInfo reading newer version: " + version);
            jvmDescription = in.readUTF();
            mode = in.readUTF();
            pointsFile = in.readUTF();
            int numberOfFiles = in.readInt();
            // Entries are appended here as in the JSON path, so the lists should be empty before a
            // read.
            for (int i = 0; i < numberOfFiles; i++) {
                propertyFiles.add(in.readUTF());
            }
            int numberOfProperties = in.readInt();
            for (int i = 0; i < numberOfProperties; i++) {
                properties.add(in.readUTF());
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    public Map getInfoMap() {

        Map map = super.getInfoMap();

        // The display labels differ from the field names: pointsFile is shown as "Instrumentation"
        // and jvmDescription as "VM".
        map.put("VM", jvmDescription);
        map.put("Mode", mode);
        map.put("Instrumentation", pointsFile);
        // Set property files
        for (int i = 0; i < propertyFiles.size(); i++) {
            // Keys are numbered from 1: two files give "Property file-1" and "Property file-2".
            map.put("Property file-" + (i + 1), propertyFiles.get(i));
        }

        // Set Properties
        for (int i = 0; i < properties.size(); i++) {
            map.put("Property-" + (i + 1), properties.get(i));
        }

        return map;
    }

    @Override
    public String toString() {
        // Only the three string fields appear; technologyType and both lists are left out.
        return "ProbeRegistrationInfo{" + "pointsFile='" + pointsFile + "'" + ", mode='" + mode + "'" + ", jvmDescription='" + jvmDescription + "'" + "}";
    }

}
