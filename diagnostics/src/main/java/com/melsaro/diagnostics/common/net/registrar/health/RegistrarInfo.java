/*
 * Holds two string-keyed attribute maps (one of strings, one of Longs), an int flags field and a
 * runtime disabled switch, and moves them to and from a binary stream or a JSON object.
 * writeObject emits a fixed sequence: base version, string-attribute count and pairs, flags, then
 * numeric-attribute count and pairs. readObject(DataInput) must consume exactly that order.
 * Subclasses call the super method first and append their own fields after it. Both read paths
 * merge into the existing maps rather than replacing them, and both clear the disabled switch.
 */
package com.melsaro.diagnostics.common.net.registrar.health;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.json.org.JSONException;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public abstract class RegistrarInfo implements IRegistrarInfo {
    /**
     * Written at the start of every stream by writeObject; on read, a larger value is only logged
     * and the same layout is still parsed.
     */
    private static short BASE_VERSION = 1;
    /**
     * Stays -1 until readObject(DataInput) stores the stream's version; the JSON path never sets
     * it.
     */
    protected short version = -1;
    protected Map<String, String> genericStringAttributes;
    protected Map<String, Long> genericNumericAttributes;
    protected int flags = 0;
    /**
     * Transient and volatile, so it is not part of the stream layout; each read path resets it to
     * false.
     */
    private transient volatile boolean isDisabled = false;
    
    public RegistrarInfo() {
        // Hashtable rejects null keys and values, so adding a null attribute throws
        // NullPointerException.
        genericStringAttributes = new Hashtable<String, String>();
        genericNumericAttributes = new Hashtable<String, Long>();
    }
    
    public short getVersion() {
        return version;
    }
    
    public void addGenericStringAttribute(String key, String value) {
        genericStringAttributes.put(key, value);
    }
    
    /**
     * Returns the live map, so caller changes show up in later writes and in getInfoMap.
     */
    public Map<String, String> getGenericStringAttributes() {
        return genericStringAttributes;
    }
    
    public void clearGenericStringAttributes() {
        genericStringAttributes.clear();
    }
    
    public boolean containsStringAttributeNamed(String attributeName) {
        return genericStringAttributes.containsKey(attributeName);
    }
    
    public String getStringAttributeNamed(String attributeName) {
        return genericStringAttributes.get(attributeName);
    }
    
    public void addGenericNumericAttribute(String key, Long value) {
        genericNumericAttributes.put(key, value);
    }
    
    public Map<String, Long> getGenericNumericAttributes() {
        return genericNumericAttributes;
    }
    
    public boolean containsNumericAttributeNamed(String attributeName) {
        return genericNumericAttributes.containsKey(attributeName);
    }
    
    /**
     * Declared as Object, though the stored values are Long.
     */
    public Object getNumericAttributeNamed(String attributeName) {
        return genericNumericAttributes.get(attributeName);
    }
    
    public int getFlags() {
        return flags;
    }
    
    public void setFlags(int newFlags) {
        this.flags = newFlags;
    }
    
    public void disable() {
        isDisabled = true;
    }
    
    public void enable() {
        isDisabled = false;
    }
    
    public boolean isDisabled() {
        return isDisabled;
    }
    
    /**
     * Writes the RegistrarInfo object to a DataOutput
     * @param out the DataOutput to write to
     */
    public void writeObject(DataOutput out) throws IOException {
        // Any non-IO exception, such as a NullPointerException from writeUTF, is rethrown as an
        // IOException that keeps only the message.
        try {
            out.writeShort(BASE_VERSION);
            
            out.writeInt(genericStringAttributes.size());
            Iterator<String> iterator = genericStringAttributes.keySet().iterator();
            while (iterator.hasNext()) {
                String nextKey = iterator.next();
                out.writeUTF(nextKey);
                String nextValue = genericStringAttributes.get(nextKey);
                // writeUTF cannot take null, so a missing value is written as an empty string and
                // reads back as "".
                if (nextValue == null || nextValue.equals("")) {
                    nextValue = "";
                }
                out.writeUTF(nextValue);
            }
            
            // Flags sit between the two maps, so readers must read them at exactly this point.
            out.writeInt(flags);
            
            out.writeInt(genericNumericAttributes.size());
            iterator = genericNumericAttributes.keySet().iterator();
            while (iterator.hasNext()) {
                String nextKey = iterator.next();
                out.writeUTF(nextKey);
                Long nextValue = genericNumericAttributes.get(nextKey);
                // A null is written as -1, which reads back as an ordinary stored -1.
                if (nextValue == null) {
                    out.writeLong(-1L);
                }
                else {
                    out.writeLong(nextValue);
                }
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    
    public void readObject(JSONObject jsonObject) throws JSONException {
    	// putAll merges, so keys already present but absent from the JSON survive the read.
    	genericStringAttributes.putAll(ParseJSONRegistrarInfoService.getGenericStringAttributes(jsonObject));
    	flags = ParseJSONRegistrarInfoService.getFlags(jsonObject);
    	genericNumericAttributes.putAll(ParseJSONRegistrarInfoService.getGenericNumericAttributes(jsonObject));
    	
        isDisabled = false;
    }

    /**
     * Reads the RegistrarInfo object from a DataInput
     * @param in the DataInput to read from
     */
    public void readObject(DataInput in) throws IOException {
        try {
            version = in.readShort();
            // Only logged; no extra fields from a newer writer are skipped here.
            if (version > BASE_VERSION) {
                LoggerManager.debug(RegistrarInfo.class, "Version " + BASE_VERSION + " RegistrarInfo reading newer version: " + version);
            }
            
            int numberOfGenericStringAttributes = in.readInt();
            for (int i = 0; i < numberOfGenericStringAttributes; i++) {
                String nextKey = in.readUTF();
                String nextValue = in.readUTF();
                // A key repeated in the stream keeps the last value read.
                genericStringAttributes.put(nextKey, nextValue);
            }
            
            flags = in.readInt();

            int numberOfGenericNumericAttributes = in.readInt();
            for (int i = 0; i < numberOfGenericNumericAttributes; i++) {
                String nextKey = in.readUTF();
                long nextValue = in.readLong();
                genericNumericAttributes.put(nextKey, nextValue);
            }
            
            isDisabled = false;
            
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Numeric entries go in second, so on a shared key they win: "a"→"x" plus "a"→5 yields "a"→5.
     * The raw map mixes String and Long values.
     */
    public Map getInfoMap() {
        Map map = new Hashtable();
        map.putAll(genericStringAttributes);
        map.putAll(genericNumericAttributes);
        
        return map;
    } 


}
