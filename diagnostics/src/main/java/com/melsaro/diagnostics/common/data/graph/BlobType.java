/*
 * Defines a closed set of blob kinds, each with a unique short id, a unique name and a retention
 * rule, and looks them up by id or by name. Each constructor call registers its instance in two
 * static maps. Static initialisers run in textual order, so the maps must stay declared above the
 * constants or registration would hit null maps.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BlobType implements Serializable
{
	private static final Map<Short,BlobType> idToType = new HashMap();
	private static final Map<String,BlobType> nameToType = new HashMap();
	
	public static final BlobType UNKNOWN = new BlobType("unknown", Retention.ALL, Short.MIN_VALUE);
	public static final BlobType HEAPDUMP = new BlobType("heapdump", Retention.ALL, (short)0);
	public static final BlobType COMMENT = new BlobType("comment", Retention.LAST, (short)1);
	
	private final String name;
	private final Retention retention;
	private final short id;
	
	private BlobType(String name, Retention retention, short id)
	{
		this.name = name;
		this.retention = retention;
		this.id = id;
		
		addTypeMappings(this);
	}
	
	/**
	 * Both duplicate checks run before either map is written, so the maps stay in step; a clash
	 * fails class initialisation.
	 */
	private static synchronized void addTypeMappings(BlobType type)
	{
		if (idToType.containsKey(type.getId()))
		{
			throw new IllegalStateException("duplicate BlobType ids");
		}
		if (nameToType.containsKey(type.getName()))
		{
			throw new IllegalStateException("duplicate BlobType names");
		}
		
		idToType.put(type.getId(), type);
		nameToType.put(type.getName(), type);
	}
	
	public enum Retention
	{
		ALL,
		LAST
	}
	
	/**
	 * An unknown id does not fail: it is logged through an infrequent logger keyed by the message
	 * and mapped to UNKNOWN.
	 */
	public static BlobType get(short id)
	{
		BlobType ret = idToType.get(id);
		if (null==ret)
		{
			String msg = "unknown blob type id: " + id;
			InfrequentLogger.getInfrequentLogger(Loggers.ARCHIVE, msg, null, Long.MAX_VALUE).severe(msg);
			ret = UNKNOWN;
		}
		
		return ret;
	}
	
	public short getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public Retention getRetention()
	{
		return retention;
	}
	
	/**
	 * Unlike get, an unknown name throws instead of falling back to UNKNOWN.
	 */
	public static BlobType valueOf(String name)
	{
		BlobType ret = nameToType.get(name);
		if (null==ret)
		{
			throw new IllegalArgumentException();
		}
		return ret;
	}
	
}
