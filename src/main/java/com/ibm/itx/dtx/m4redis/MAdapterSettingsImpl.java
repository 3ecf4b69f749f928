/*
 * Supplies fixed settings for the adapter: each method returns a constant that the platform can
 * read for the command mask and for listener, transaction, retry, warning, scope and success or
 * failure options on source and target cards. No state or call order is involved.
 */
package com.ibm.itx.dtx.m4redis;

import com.ibm.websphere.dtx.dtxpi.MAdapterSettings;

/**
 * The class has no fields, so every call returns the same value whatever the instance or call
 * order.
 */
final class MAdapterSettingsImpl implements MAdapterSettings {

  @Override
  public String getCommandMask() {
    return "-N%";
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
    // Source and target settings differ only in on-success values: 2 and 5 here, and defaults of 2
    // and 1. Their manage, warnings, scopes and on-failure values match.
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
