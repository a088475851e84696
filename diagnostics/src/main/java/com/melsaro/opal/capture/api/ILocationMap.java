package com.melsaro.opal.capture.api;

import com.melsaro.opal.capture.proxy.Location;

import java.util.List;

/**
 * Defines a map of locations indexed by location unique key
 */
public interface ILocationMap<T extends Location> {
	/**
	 * Provides listeners that would like to get notifications when locations are added to the map
	 */
	interface IListener<S extends Location> {
		/**
		 * Called when a new location is added and provides this location
		 * @param newLocation
		 */
		void locationAdded(S newLocation);
	}
	
	/**
	 * Primarily used to provide a better error message  
	 * @return A name of a profiled product
	 */
	String getProfiledProduct();
	
	/**
	 * @return list of locations as list
	 */
	List<T> getLocationsList();
	
	/**
	 * Registers a listener for notifications of newly added/registered locations
	 * @param listener
	 */
	void addListener(IListener listener);
	
	/**
	 * Notifies all registered listeners about added/registered locations
	 * @param location
	 */
	void notifyListeners(T location);
}
