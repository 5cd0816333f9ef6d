/*
 * Non-stoppable progress-reporting thread that keeps the settings owner it works for.
 */
package threads;

import settings.SettingsOwner;

public abstract class RenderThread extends RSThread
{
	protected SettingsOwner _parent;
	
	public RenderThread( SettingsOwner parent, boolean monitor )
	{
		super( monitor, false );
		
		_parent = parent;
	}
}
