package com.melsaro.diagnostics.common.modules.configure.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IReference;
import com.melsaro.diagnostics.common.util.exceptions.ConfigurationException;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationItemTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A reference holding its value in memory, starting with its first argument. */
    public static class MemoryReference implements IReference {
        private Object value;
        public MemoryReference(String[] args) { value = args[0]; }
        public void setValue(Object newValue) throws ConfigurationException { value = newValue; }
        public Object getValue() { return value; }
        public void disable() { }
    }

    /** A reference that refuses every new value. */
    public static class RefusingReference extends MemoryReference {
        public RefusingReference(String[] args) { super(args); }
        public void setValue(Object newValue) throws ConfigurationException {
            throw new ConfigurationException("read only");
        }
    }

    @Test
    public void aReferenceRefusingTheValueFailsTheSetAndLeavesTheOthersAsTheyWere() throws Exception {
        File store = folder.newFile("items.properties");
        FileWriter out = new FileWriter(store);
        out.write("port.references=memory,refusing\n");
        out.write("port.primary_reference=memory\n");
        out.write("memory=" + MemoryReference.class.getName() + ",8080\n");
        out.write("refusing=" + RefusingReference.class.getName() + ",8080\n");
        out.close();
        IConfigurationItem item = new PropertyFileStore(null, store.getPath()).loadConfigurationItem("port");

        try {
            item.setValue("9090");
            fail("a reference refused the value, yet the set succeeded");
        } catch (ConfigurationException e) {
            // the item keeps its old value everywhere
        }
        assertEquals("8080", item.getValue());
    }
}
