package com.teltario.service.AuCloud.client;

public interface AucAuthListener {
    /**
     * AucAuthListener when AuCloud auth success
     * @param tokenReply
     */
    public abstract void AucAuthComplete(String tokenReply);

    /**
     * AucAuthListener when AuCloud auth fail.
     * @param error
     */
    public abstract void AucAuthError(String error);
    
    /**
     * AucAuthlistener when AuCloud user cancel
     */
    public abstract void AucAuthCancel();
}
