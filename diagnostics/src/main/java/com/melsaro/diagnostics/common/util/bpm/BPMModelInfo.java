/*
 * Holds the cmdb.ids and names of a BT, a BTF and a BA in public fields and moves them to and from
 * a binary stream as six writeUTF strings.
 */
package com.melsaro.diagnostics.common.util.bpm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BPMModelInfo {

	public String btCmdbId;
	public String bt;
	public String btfCmdbId;
	public String btf;
	public String baCmdbId;
	public String ba;
	
	public BPMModelInfo(String btCmdbId, String bt, String btfCmdbId, String btf, String baCmdbId, String ba) {
		this.btCmdbId = btCmdbId;
		this.bt = bt;
		this.btfCmdbId = btfCmdbId;
		this.btf = btf;
		this.baCmdbId = baCmdbId;
		this.ba = ba;
	}
	
	/**
	 * Leaves every field null, ready to be filled by deserialize.
	 */
	public BPMModelInfo() {};
	
	// ******* Serialization

	public void serialize(DataOutput dataOutput) throws IOException{
		dataOutput.writeUTF(btCmdbId);
		dataOutput.writeUTF(bt);
		dataOutput.writeUTF(btfCmdbId);
		dataOutput.writeUTF(btf);
		dataOutput.writeUTF(baCmdbId);
		dataOutput.writeUTF(ba);
	}

	/**
	 * Reads in exactly the order serialize writes: BT, BTF, then BA, each id before its name;
	 * changing one order without the other swaps values.
	 */
	public void deserialize(DataInput dataInput) throws IOException  {
		btCmdbId = dataInput.readUTF();
		bt = dataInput.readUTF();
		btfCmdbId = dataInput.readUTF();
		btf = dataInput.readUTF();
		baCmdbId = dataInput.readUTF();
		ba = dataInput.readUTF();
	}

	@Override
	public String toString() {
		return "[btCmdbId=" + btCmdbId + ", bt=" + bt +  ", btfCmdbId=" + btfCmdbId + ", btf=" + btf + ", baCmdbId=" + baCmdbId + ", ba=" + ba + "]";		
	}	
}
