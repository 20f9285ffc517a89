package com.teltario.service.asuscloud.client;

/**
 * Told by IntegrateAccountDialog whether the user integrated the accounts.
 */
public interface IntegrateDialogListener {
    void intergrateResult(boolean result);
}
