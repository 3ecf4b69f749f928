/*
 * Fixed settings the adapter reports to the host: the command mask, listener support, and the
 * allowed and default scope, success and failure choices for sources and targets. Every getter
 * returns a constant, so changing a setting means changing a literal here.
 */
package com.ibm.itx.amazon.sqs;

import com.ibm.websphere.dtx.dtxpi.MAdapterSettings;

/**
 *
 * Interface for the settings of an adapter.
 *
 *
 */
final class MAdapterSettingsImpl implements MAdapterSettings {

	@Override
	public String getCommandMask() {
		return "-N%"; //$NON-NLS-1$
	}

	@Override
	public int getTransMode() {
		return 27;
	}

	@Override
	public int getBurstType() {
		return 28;
	}

	@Override
	public int getListener() {
		// Returns 1, while the combined-listener, listener-blocks and listener-transaction getters
		// below each return 0.
		return 1;
	}

	@Override
	public int getCombinedListener() {
		return 0;
	}

	@Override
	public int getListenerBlocks() {
		return 0;
	}

	@Override
	public int getListenerTrans() {
		return 0;
	}

	@Override
	public int getRetries() {
		return 0;
	}

	@Override
	public int getSourceManage() {
		return 0;
	}

	@Override
	public int getSourceWarnings() {
		return 1;
	}

	@Override
	public int getSourceScopes() {
		// Sources and targets both allow scope set 6 and default to scope 1.
		return 6;
	}

	@Override
	public int getSourceOnSuccess() {
		return 2;
	}

	@Override
	public int getSourceOnFailure() {
		return 3;
	}

	@Override
	public int getDefSourceScope() {
		return 1;
	}

	@Override
	public int getDefSourceOnSuccess() {
		return 2;
	}

	@Override
	public int getDefSourceOnFailure() {
		return 1;
	}

	@Override
	public int getTargetManage() {
		return 0;
	}

	@Override
	public int getTargetWarnings() {
		return 1;
	}

	@Override
	public int getTargetScopes() {
		return 6;
	}

	@Override
	public int getTargetOnSuccess() {
		// Targets allow on-success set 5 where sources allow 2, and both allow on-failure set 3.
		return 5;
	}

	@Override
	public int getTargetOnFailure() {
		return 3;
	}

	@Override
	public int getDefTargetScope() {
		return 1;
	}

	@Override
	public int getDefTargetOnSuccess() {
		return 1;
	}

	@Override
	public int getDefTargetOnFailure() {
		return 1;
	}

}
