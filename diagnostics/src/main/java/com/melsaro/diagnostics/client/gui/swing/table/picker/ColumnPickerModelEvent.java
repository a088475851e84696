package com.melsaro.diagnostics.client.gui.swing.table.picker;

import java.util.EventObject;

import javax.swing.DefaultListModel;

/**
 * This is a model event thas is similar to ListSelectionEvent. It will be fired when selected model changes and when a
 * selected source of information in the model itself changes (change of the actual list models).
 *
 **/
public class ColumnPickerModelEvent extends EventObject
{


	/**
	 * The object involved - the meaning depends on the the event type.
	 */
	protected Object obj;


	/**
	 * Creates a ColumnPickerModelEvent.
	 * 
	 * @param source   	The new picker model.
	 * @param oldListModel The old list model.
	 */
	public ColumnPickerModelEvent( DefaultListModel source, DefaultListModel oldListModel )
	{
		// The cast picks the Object constructor; the old list model is stored as the event object.
		this(source, (Object)oldListModel);
	}

	
	/**
	 * Creates a ColumnPickerModelEvent.
	 * 
	 * @param source   	The new picker model.
	 * @param obj       The object (e.g. new model) involved in the event.
	 */
	public ColumnPickerModelEvent( DefaultListModel source,
										Object obj )
	{
		super( source );

		this.obj = obj;
	}

	
	/**
	 * Gets the new ColumnPickerModel.
	 *
	 * @return The new ColumnPickerModel.
	 */
	public DefaultListModel getListModel()
	{
		// Safe cast only because both constructors require a DefaultListModel as source.
		return (DefaultListModel)source;
	}


	/**
	 * Gets the object involved in this event. 
	 * 
	 * @return The object involved in this event.
	 */
	public Object getObject()
	{
		return obj;
	}


	/**
	 * Gets the old ColumnPickerModel.
	 *
	 * @return The old ColumnPickerModel.
	 */
	public DefaultListModel getOldListModel()
	{
		// Throws ClassCastException if the event was built with a non-list-model object.
		return (DefaultListModel) obj;
	}
}
