/*
 * Stores one MethodData record for each four-int key, creating it through the createData hook, and
 * can render a record's tokens as text by resolving them through a string symbol table.
 */
package com.melsaro.diagnostics.common.util.collections;

import com.melsaro.diagnostics.common.util.symboltable.StringSymbolTableGen;

public class MethodInfoTable extends FourIntIntTokenTable {
    @Override
    public Data createData(int key1, int key2, int key3, int key4) {
        return new MethodData(key1, key2, key3, key4);
    }

    public String debugStringForId(int id, StringSymbolTableGen symbolTable) {
        // The cast relies on every record in this table having come from createData here.
        MethodData data = (MethodData) getData(id);
        return "class [" + data.classNameId + ":" + symbolTable.getString(data.classNameId) + "] "
                + "method [" + data.methodNameId + ":" + symbolTable.getString(data.methodNameId) + "] "
                + "layer [" + data.layerNameId + ":" + symbolTable.getString(
                        data.layerNameId) + "] "
                + "arg [" + data.argumentId + ":" + symbolTable.getString(
                        data.argumentId) + "] ";
    }

    public static class MethodData extends Data {
        public final int classNameId;
        public final int methodNameId;
        public final int layerNameId;
        public final int argumentId;
        /**
         * Unlike the four key tokens, the caller and location fields can still be changed after
         * the record is created.
         */
        public int callerLineNumber;
        public int callerMethodNameId;
        public int callerClassNameId;
        public String methodName;
        public int layerTypeId;
        /**
         * Source file name token and line number of the method, -1 while the probe has not sent them.
         */
        public int fileNameId = -1;
        /**
         * The value -1 means the line number has not been received yet.
         */
        public int methodLineNumber = -1;
        /**
         * Token of the method's full display name, -1 while unknown.
         */
        private int completeMethodNameId = -1;

        public MethodData(int classNameId, int methodNameId, int layerNameId, int argumentId) {
            this.classNameId = classNameId;
            this.methodNameId = methodNameId;
            this.layerNameId = layerNameId;
            this.argumentId = argumentId;
        }

        public String toString() {
            // Prints the raw token ids only; debugStringForId is the method that resolves them to
            // names.
            return classNameId + "." + methodNameId + "(" + argumentId + ")<" + layerNameId + ">";
        }

        /**
         * The getter and setter synchronize on the record, so a name set by one thread is visible
         * to another thread that reads it.
         */
        public synchronized void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public synchronized String getMethodName() {
            return this.methodName;
        }

        /**
         * The value -1 means the full display name's token is unknown.
         */
        public int getCompleteMethodNameId() {
            return completeMethodNameId;
        }
    }
}
