/*
 * Pairs a model component with an enabled flag that can be changed later, while the component
 * stays fixed after construction; SettingsSaver writes both and SettingsLoader rebuilds them.
 */
package main.seggen.dm.settings;

import main.seggen.dm.IDMComponent;

/**
 * A configured model component together with its enabled flag.
 */
public class ComponentData {
	private IDMComponent component;
	private boolean enabled;

	public ComponentData(IDMComponent component, boolean enabled) {
		this.component = component;
		this.enabled = enabled;
	}

	public IDMComponent getComponent() {
		return component;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
