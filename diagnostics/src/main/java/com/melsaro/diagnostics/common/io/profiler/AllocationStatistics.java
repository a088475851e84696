package com.melsaro.diagnostics.common.io.profiler;

import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeImpl;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.Serializable;

/**
 * This is a model class for keeping track of code-level allocation information
 */
public class AllocationStatistics implements Serializable {

	/** The class name and the location ("Method+offset") of this allocation site */
	private final String locationName;
	private final String className;
	private final int lineNumber;
	/**
	 * Lazily built by getFormattedName; null until first requested.
	 */
	private String formattedString;
	/** The total number of allocations made at this site */
	private long totalAllocations;
	/** Whether or not the objects allocated at this site are managed by a pool or factory (i.e. only allocated once ever) */
	private final boolean isManaged;
	/** The number of objects allocated at this site that have been freed while open, without first being closed */
	private long freesWithoutClose;
	/** The number of objects allocated at this site that have been reopened without an intervening close */
	private long reopensWithoutClose = 0;
	/** The number of objects allocated at this site that have been closed without first being opened or reopened */
	private long closesWithoutOpen = 0;

	/**
	 * Collector and metric names used to label the lifespan records and metric data.
	 */
	public static final String DEFAULT_COLLECTOR = "allocation";
	public static final String OBJECTS_ALIVE = "objects_alive";
	public static final String OBJECT_LIFESPAN = "object_lifespan";
	public static final String OBJECT_ACTIVE_LIFE = "object_active_life";
	public static final String OBJECT_INACTIVE_LIFE = "object_inactive_life";
	public static final String OBJECTS_LIFECYCLE = "objects_lifecycle";
	public static final String OBJECTS_OPENED = "objects_opened";
	public static final String OBJECTS_CLOSED = "objects_closed";
	public static final String OBJECTS_DEALLOCATED_WITHOUT_CLOSE = "objects_deallocated_without_close";
	public static final String OBJECTS_DEALLOCATED = "objects_deallocated";
	public static final String OBJECTS_ALLOCATED = "objects_allocated";
	public static final String TRACKING_ALLOCATIONS = "Tracking new allocations";
	public static final String NOT_TRACKING_ALLOCATIONS = "Not tracking new allocations";

	/**
	 * The deallocation information for all objects allocated here, in milliseconds.
	 * Objects allocated but not deallocated are not recorded.
	 */
	private final AggregateTimedRecord  age = new AggregateTimedRecord(
			new NodeImpl(new MetricData(DEFAULT_COLLECTOR, new Metric.Desc(OBJECT_LIFESPAN,
					OBJECT_LIFESPAN, Metric.Units.MILLISECONDS) ) ));
	/**
	 * Open-to-close durations in milliseconds; its count is the number of closes.
	 */
	private final AggregateTimedRecord  activeLifespan = new AggregateTimedRecord(
			new NodeImpl(new MetricData(DEFAULT_COLLECTOR, new Metric.Desc(OBJECT_ACTIVE_LIFE,
					OBJECT_ACTIVE_LIFE, Metric.Units.MILLISECONDS) ) ));
	/**
	 * Close-to-reopen durations in milliseconds; its count is the number of reopens used by
	 * getTotalOpened.
	 */
	private final AggregateTimedRecord  inactiveLifespan = new AggregateTimedRecord(
			new NodeImpl(new MetricData(DEFAULT_COLLECTOR, new Metric.Desc(OBJECT_INACTIVE_LIFE,
					OBJECT_INACTIVE_LIFE, Metric.Units.MILLISECONDS) ) ));
	/**
	 * Construct an instance. Invoked for normal case of aggregated allocation data
	 *
	 */
	public AllocationStatistics( final boolean isManaged, final String location,
								 final String className, final int lineNumber )
	{
		this.locationName = location;
		this.className = className;
		this.lineNumber = lineNumber;
		this.isManaged = isManaged;
		this.totalAllocations = 0L;
		this.freesWithoutClose = 0L;
		this.reopensWithoutClose = 0L;
		this.closesWithoutOpen = 0L;
		this.formattedString = null;
	}

	/**
	 * Copies the given allocation statistics.  If needed, new fields should
	 * be added in this copy constructor as well as in {@link #add(AllocationStatistics)}
	 */
	public AllocationStatistics( final AllocationStatistics copy )
	{
		this.formattedString = null;
		this.locationName = copy.locationName;
		this.className = copy.className;
		this.totalAllocations = copy.totalAllocations;
		this.isManaged = copy.isManaged;
		this.lineNumber = copy.lineNumber;
		this.reopensWithoutClose = copy.reopensWithoutClose;
		this.closesWithoutOpen = copy.closesWithoutOpen;
		this.freesWithoutClose = copy.freesWithoutClose;
		// The new records start empty, so aggregating the source into them copies its lifespan
		// data; formattedString is reset and rebuilt lazily on first use.
		this.age.aggregate(copy.age, null);
		this.activeLifespan.aggregate( copy.activeLifespan, null );
		this.inactiveLifespan.aggregate( copy.inactiveLifespan, null );
	}

	/**
	 * Aggregate candidate into this.  If modifying this method,
	 * consider if copy constructor above should also be modified
	 * to carry over the same information.  The information does not
	 * need to be the same, but should be analogous for completeness sake
	 */
	public void add( final AllocationStatistics as )
	{
		// Identity fields (location, class, line, isManaged) are kept from this instance; callers
		// should only add statistics for the same site.
		this.totalAllocations += as.totalAllocations;
		this.reopensWithoutClose += as.reopensWithoutClose;
		this.closesWithoutOpen += as.closesWithoutOpen;
		this.freesWithoutClose += as.freesWithoutClose;
		this.age.aggregate( as.age, null );
		this.activeLifespan.aggregate( as.activeLifespan, null );
		this.inactiveLifespan.aggregate( as.inactiveLifespan, null );
	}

	/**
	 * Number of objects allocated but not yet freed
	 * @return number of objects allocated but not yet freed
	 */
	public long getLiveObjects(){
	    // Live objects are allocations minus deallocations recorded in age, e.g. 10 allocated and
	    // 7 freed gives 3. Only incrementDeallocations feeds age, so the result can go negative if
	    // more frees than allocations are reported.
	    return this.totalAllocations - this.age.getCount();
	}

	/**
	 * Average lifespan of objects allocated at this site
	 * @return average lifespan of objects allocated at this site
	 */
	public double getAverageLifespan(){
		// This is the average lifespan of objects allocated here and deallocated at any time.
		// All objects allocated but not deallocated are ignored.
		return this.age.getAverage();
	}

	/**
	 * Increment the instance (raw) allocation count for this location
	 *
	 */
	public void incrementAllocations(long allocationTimestamp){
		// The timestamp is ignored; only the count is kept, so allocations carry no time data into
		// any record.
		this.totalAllocations++;
	}

	/**
	 * Increment the aggregated information about the objects deallocated at this location
	 *
	 * @param deallocationTimestampMicroSec deallocation time, in micros
	 * @param allocationTimestampMicroSec allocation time, in micros
	 */
	public void incrementDeallocations(long deallocationTimestampMicroSec, long allocationTimestampMicroSec){
		// Microsecond difference is truncated toward zero when converted to milliseconds, e.g.
		// (5,002,700 - 5,000,000) / 1000 = 2 ms, so sub-millisecond lifespans record as 0. Each
		// call adds one to age's count, which getLiveObjects and getTotalDeallocated rely on.
		final long thisAgeMillis = ( deallocationTimestampMicroSec - allocationTimestampMicroSec ) / 1000;
		this.age.aggregateInstance(thisAgeMillis, 0, 0, -1, 0);
	}

	/**
	 * Return the class being allocated at this site
	 * @return  the class being allocated at this site
	 */
	public String getClassName(){
		return this.className;
	}

	/**
	 * Return the "Method+Offset" at which these allocations are occurring.  Prefer the getFormattedName
	 * @return  the "Method+Offset" at which these allocations are occurring
	 */
	public String getLocationName() {
		return this.locationName;
	}

	/**
	 * Return the line number at which these allocations are occurring
	 * @return  the line number at which these allocations are occurring
	 */
	public int getLineNumber() {
		return this.lineNumber;
	}

	/**
	 * Return a formatted and localized string for presentation
	 * @return a formatted and localized string for presentation
	 */
	public String getFormattedName() {
		// The formatted name is built once and cached; because it is never cleared, later changes
		// to resources have no effect on it.
		if(this.formattedString== null){
			IResourceManager rm = ResourceManager.getResourceManager(ResourceManagerKey.class);
			String line;
			// A negative line number means no line information; the localized placeholder is used
			// instead of the number.
			if(this.lineNumber <0){
				line = rm.getString("allocation.analysis.line_not_available"); //$NON-NLS-1$
			}
			else{
				line = Integer.toString(this.lineNumber);
			}
			this.formattedString = rm.getFormattedString("allocation.analysis.allocation_format", //$NON-NLS-1$
				new String[]{this.className, this.locationName, line});
		}
		return this.formattedString;
	}

	/**
	 * Returns the total number of objects allocated at this location which have been freed
	 * @return number of objects allocated at this location which have been freed
	 */
	public long getTotalDeallocated(){
		return this.age.getCount();
	}

	/**
	 * Returns the total number of instance allocated at this site
	 * @return number of instance allocated at this site
	 */
	public long getTotalAllocated(){
		return this.totalAllocations;
	}

	/**
	 * Returns the aggregated details about the lifespans of objects allocated at this code location.
	 */
	public IAggregateTimedRecord getAge(){
		return this.age;
	}

	/**
	 * Register the end of the active lifespan and the beginning of an inactive lifespan
	 *
	 * @param closeTimeStampMicroSec close time, in micros
	 * @param openTimeStampMicroSec open time, in micros
	 */
	public void incrementCloses(long closeTimeStampMicroSec, long openTimeStampMicroSec) {
		// Active time runs from open to close, truncated to milliseconds, e.g. 1,999 micros
		// becomes 1 ms.
		final long thisActiveMillis = ( closeTimeStampMicroSec - openTimeStampMicroSec ) / 1000;
		this.activeLifespan.aggregateInstance( thisActiveMillis, 0, 0, -1, 0 );
	}

	/**
	 * Register the end of an inactive lifespan
	 *
	 * @param openTimeStampMicroSec reopen time, in micros
	 * @param closeTimeStampMicroSec close time, in micros
	 */
	public void incrementReopens(long openTimeStampMicroSec, long closeTimeStampMicroSec) {
		// Measures the inactive gap from close to reopen, truncated to milliseconds like the other
		// durations.
		final long thisActiveMillis = ( openTimeStampMicroSec - closeTimeStampMicroSec ) / 1000;
		this.inactiveLifespan.aggregateInstance( thisActiveMillis, 0, 0, -1, 0 );
	}

	/**
	 * Increment the count of objects allocated at this site which are
	 * opened a second time without an intervening close
	 */
	public void incrementReopensWithoutClose() {
		this.reopensWithoutClose++;
	}

	/**
	 * Increment the count of objects allocated at this site which are
	 * explicitly closed but have not yet been opened or reopened
	 */
	public void incrementClosesWithoutOpen() {
		this.closesWithoutOpen++;
	}

	/**
	 * Increment the count of objects allocated at this site which are
	 * freed while still open (not closed)
	 */
	public void incrementFreesWithoutClose() {
		this.freesWithoutClose++;
	}

	/**
	 * Returns the total number of objects allocated at this site which are
	 * opened a second time without an intervening close
	 * @return number of objects which are opened a second time without an intervening close
	 */
	public long getTotalReopenedWithoutClose() {
		return this.reopensWithoutClose;
	}

	/**
	 * Returns the total number of objects allocated at this site which are explicitly
	 * closed but have not yet been opened or reopened
	 * @return  number of objects explicitly closed but have not yet been opened or reopened
	 */
	public long getTotalClosedWithoutOpen() {
		return this.closesWithoutOpen;
	}

	/**
	 * Returns the total number of objects allocated at this site which are freed
	 * while still open (not closed)
	 * @return the total number of objects allocated at this site which are freed
	 * while still open (not closed)
	 */
	public long getTotalFreedWithoutClose() {
        return this.freesWithoutClose;
    }

	/**
	 * Returns the total number of objects allocated at this site which have ever been opened
	 * @return the total number of objects allocated at this site which have ever been opened
	 */
	public long getTotalOpened() {
		// Counts the first open of every allocated object plus one per reopen recorded in
		// inactiveLifespan, e.g. 4 allocations with 3 reopens gives 7. Reopens without close only
		// bump a separate counter and are not included here.
		return this.inactiveLifespan.getCount() + this.totalAllocations;
	}

	/**
	 * Returns the total number of objects allocated at this site which have ever been closed
	 * @return the total number of objects allocated at this site which have ever been closed
	 */
	public long getTotalClosed() {
		// Each incrementCloses call adds one close to activeLifespan, so this counts close events,
		// not distinct objects.
		return this.activeLifespan.getCount();
	}

	public double getAverageActiveLifeSpan() {
		return this.activeLifespan.getAverage();
	}

	public double getAverageInactiveLifeSpan() {
		return this.inactiveLifespan.getAverage();
	}

	public IAggregateTimedRecord getActiveLifeSpan() {
		return this.activeLifespan;
	}

	public IAggregateTimedRecord getInactiveLifeSpan() {
		return this.inactiveLifespan;
	}

	public boolean isManaged() {
		return this.isManaged;
	}
}
