/*
 * Counts paths of string keys in a tree of hash maps: each MapUtilObject node maps keys to child
 * nodes and counts how many paths passed through it. setMapUtilCaller must run first, because it
 * supplies the root node, the level names and the per-level filters. buildMap walks one path from
 * the root, creating missing nodes through the caller and reporting each hit back to it.
 * buildFilteredMap does the same, but only for paths whose every key passes its level's filter.
 */
package com.melsaro.opal.javaprobe.utilitiesV5;

import java.util.HashMap;
import java.util.Iterator;

public class MapUtilities 
{
	String[] levelNames = null;
	Object[] levelFilters = null;
	MapUtilObject Level1Hash = null;
	
	IMapUtilCaller mapUtilCaller = null;
	
	public String[] TempArray = null;
	public MapUtilObject nextHash = null;

	public MapUtilities()
	{

	}


	public static class MapUtilObject extends HashMap
	{
		int Hits;
		
		public MapUtilObject()
		{
		}
	
		/**
		 * The counter starts at zero, so the first hit returns 1.
		 */
		public int addHit()
		{			
			Hits++;
			return Hits;
		}
		
		public int getHits()
		{
			return Hits;
		}


	}
	
	public static interface IMapUtilCaller
	{
		MapUtilObject getMapUtilObject(int level, String Key);
		String[] getMapLevelNames();
		String[] getMapLevelFilters();
		void setMapUtilObjectHit(Object additionalInfo, MapUtilObject AHashTable, int level, String Key, int hitCount);
		
		void displayMap(MapUtilObject AHashTable);
	}
	
	public MapUtilObject getStartHash()
	{
		return Level1Hash;
	}
	
	public void setMapUtilCaller(IMapUtilCaller theCaller)
	{
		mapUtilCaller = theCaller;
		Level1Hash = mapUtilCaller.getMapUtilObject(0, null);
		levelNames = mapUtilCaller.getMapLevelNames();
		setMapLevelFilters(mapUtilCaller.getMapLevelFilters());
	}
	
	public void setMapLevelFilters(String[] rawFilters)
	{
		levelFilters = new Object[rawFilters.length];
		for(int l=0; l<rawFilters.length; l++)
		{
			// Each raw filter such as "a;b" becomes the array {"a","b"}, which is tested against
			// the key at the same level.
			levelFilters[l] = rawFilters[l].split(";");
		}
	}
	
	public void buildMap(Object additionalInfo, String[] Levels)
	{
		MapUtilObject initHash = Level1Hash;
		
		for(int i=0; i<Levels.length; i++)
		{
			initHash = addMapLevel(additionalInfo, initHash, i, Levels[i]);	
		}

	}


	/**
	 * Calling buildMap twice with {"x","y"} reuses the nodes created on the first call, leaving
	 * both x and y at 2 hits.
	 */
	public MapUtilObject addMapLevel(Object additionalInfo, MapUtilObject initialHash, int level, String Key)
	{
		MapUtilObject NewHash = (MapUtilObject)initialHash.get(Key);
		if(NewHash == null)
		{
			NewHash = mapUtilCaller.getMapUtilObject(level, Key);
			initialHash.put(Key, NewHash);
		}

		int hitCount = NewHash.addHit();

		mapUtilCaller.setMapUtilObjectHit(additionalInfo, NewHash, level, Key, hitCount);

		return NewHash;
	}


	public void printMap()
	{
		printMap(Level1Hash, 0);
	}

	public void printMap(MapUtilObject initHash, int Level)
	{
		for (Iterator iter1 = initHash.keySet().iterator(); iter1.hasNext(); ) 
		{			
			String key1 = (String)iter1.next();
			System.out.println(levelNames[Level] + " is " + key1);
			// TempArray is never allocated in this class, so it must be set to an array that
			// covers the deepest level before printing.
			TempArray[Level] = key1;
				
			nextHash = (MapUtilObject)initHash.get(key1);
				
			if(nextHash == null)
			{
				continue;
			}
	
			printMap(nextHash, Level+1);
		}
	}
	
	public void buildFilteredMap(Object additionalInfo, String[] Levels)
	{
		boolean passedFilter = true;
		if(levelFilters != null)
		{
			// levelFilters needs an entry for every index of Levels; the first key that fails
			// drops the whole path, so nothing is added.
			for(int i=0; i<Levels.length; i++)
			{
				if(!SetupUtilities.doesMatch(Levels[i], (String[])levelFilters[i]))
				{
					passedFilter = false;
					break;
				}
			}
		}
		
		if (passedFilter) 
		{
			buildMap(additionalInfo, Levels);
		}
	}




}
