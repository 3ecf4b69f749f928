/*
 * Stand-in for the map engine's API (not the engine itself): the settings an adapter package
 * declares in <package>.MAdapterSettingsImpl.
 */
package com.ibm.websphere.dtx.dtxpi;

public interface MAdapterSettings {

	/** 0 when the adapter cannot be used on a listening source card. */
	int getListener();
}
