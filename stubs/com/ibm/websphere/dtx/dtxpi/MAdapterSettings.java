/*
 * Stand-in for the map engine's API (not the engine itself): the settings an adapter package
 * declares in <package>.MAdapterSettingsImpl. The stand-in reads getListener() only.
 */
package com.ibm.websphere.dtx.dtxpi;

public interface MAdapterSettings {

	/** 0 when the adapter cannot be used on a listening source card. */
	int getListener();

	String getCommandMask();

	int getTransMode();

	int getBurstType();

	int getCombinedListener();

	int getListenerBlocks();

	int getListenerTrans();

	int getRetries();

	int getSourceManage();

	int getSourceWarnings();

	int getSourceScopes();

	int getSourceOnSuccess();

	int getSourceOnFailure();

	int getDefSourceScope();

	int getDefSourceOnSuccess();

	int getDefSourceOnFailure();

	int getTargetManage();

	int getTargetWarnings();

	int getTargetScopes();

	int getTargetOnSuccess();

	int getTargetOnFailure();

	int getDefTargetScope();

	int getDefTargetOnSuccess();

	int getDefTargetOnFailure();
}
