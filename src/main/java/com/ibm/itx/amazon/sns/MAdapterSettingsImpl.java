/*
 * Fixed adapter settings reported to the runtime. Every getter returns a constant, so no result
 * depends on properties, command line or state.
 */
package com.ibm.itx.amazon.sns;

import com.ibm.websphere.dtx.dtxpi.MAdapterSettings;

final class MAdapterSettingsImpl implements MAdapterSettings  {

	public String getCommandMask() {
		/*
		 * Advertise ourselves as understanding the '-N' commands.
		 */
		return "-N%";
	}

	public int getTransMode() {
		return 27;
	}

	public int getBurstType() {
		return 28;
	}

	/**
	 * All four listener values are zero; the adapter's own listen call returns -20 without
	 * listening.
	 */
	public int getListener() {
		return 0;
	}

	public int getCombinedListener() {
		return 0;
	}

	public int getListenerBlocks() {
		return 0;
	}

	public int getListenerTrans() {
		return 0;
	}

	public int getRetries() {
		return 0;
	}

	public int getSourceManage() {
		return 0;
	}

	public int getSourceWarnings() {
		return 1;
	}

	public int getSourceScopes() {
		return 6;
	}

	public int getSourceOnSuccess() {
		return 2;
	}

	public int getSourceOnFailure() {
		return 3;
	}

	public int getDefSourceScope() {
		return 1;
	}

	public int getDefSourceOnSuccess() {
		return 2;
	}

	public int getDefSourceOnFailure() {
		return 1;
	}

	/**
	 * The target values match the source ones except on-success, which is 5 rather than 2, and its
	 * default, which is 1 rather than 2.
	 */
	public int getTargetManage() {
		return 0;
	}

	public int getTargetWarnings() {
		return 1;
	}

	public int getTargetScopes() {
		return 6;
	}

	public int getTargetOnSuccess() {
		return 5;
	}

	public int getTargetOnFailure() {
		return 3;
	}

	public int getDefTargetScope() {
		return 1;
	}

	public int getDefTargetOnSuccess() {
		return 1;
	}

	public int getDefTargetOnFailure() {
		return 1;
	}
}
