/*
 * Stores one TxnData record for each four-int key and resolves its name tokens through an
 * IStringSymbolTable on request.
 */
package com.melsaro.diagnostics.common.util.collections;

import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;

public class TxnInfoTable extends FourIntIntTokenTable {
    @Override
    public Data createData(int key1, int key2, int key3, int key4) {
        // The keys pass straight into the constructor, so key1 is the profile token, followed by
        // transaction, host and location.
        return new TxnData(key1, key2, key3, key4);
    }

    public static class TxnData extends Data {
        public int txnNameId;
        public int hostNameId;
        public int locationNameId;
        public int profileNameId;

        /**
         * The profile token comes first in the parameters, although the fields are declared in a
         * different order.
         */
        public TxnData(int profileNameId, int txnNameId, int hostNameId, int locationNameId) {
            this.profileNameId = profileNameId;
            this.txnNameId = txnNameId;
            this.hostNameId = hostNameId;
            this.locationNameId = locationNameId;
        }

        public String getTxnName(IStringSymbolTable symbolTable) {
            return getString(symbolTable, txnNameId);
        }

        public String getProfileName(IStringSymbolTable symbolTable) {
            return getString(symbolTable, profileNameId);
        }

        public String getHostName(IStringSymbolTable symbolTable) {
            return getString(symbolTable, hostNameId);
        }

        public String getLocationName(IStringSymbolTable symbolTable) {
            return getString(symbolTable, locationNameId);
        }

        /**
         * Each getter here is just a lookup of its stored token in the given symbol table.
         */
        private String getString(IStringSymbolTable symbolTable, int id) {
            return symbolTable.getString(id);
        }
    }
}
