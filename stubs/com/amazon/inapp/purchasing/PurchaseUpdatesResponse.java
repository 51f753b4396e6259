package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Stand-in for PurchaseUpdatesResponse of Amazon's in-app purchasing API (v1): the status and the
 * receipts owned (all of them: there is never more to fetch).
 */
public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final PurchaseUpdatesRequestStatus status;
    private final Set<Receipt> receipts;

    PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts) {
        this.status = status;
        this.receipts = receipts;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }
}
