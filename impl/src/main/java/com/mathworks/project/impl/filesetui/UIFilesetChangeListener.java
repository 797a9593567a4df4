package com.mathworks.project.impl.filesetui;

import com.mathworks.project.impl.model.FilesetChangedEvent;

/**
 * The UIFilesetChangeListener gets called when the underlying database has changed. 
 * After one of the panels receive this notification, it must update the UI with the 
 * current information from the database.
 *
 */
public interface UIFilesetChangeListener
{
    /**
     * This method is called when the underlying database has changed. 
     * The UI must use the current data in the database to refresh itself.
     */
	public void updateUIWithCurrentData( FilesetChangedEvent event );
}
