package com.melsaro.diagnostics.client.feature.state;

/**
 * Answers status queries by comparing one status field with the Status constants; the field is
 * protected so subclasses can set it.
 */
public abstract class AbstractFeatureState implements FeatureState {
    /**
     * While null, every predicate below returns false.
     */
    protected transient Status status;

    public boolean isActive() {
        return status == Status.ACTIVE;
    }

    public boolean isInactive() {
        return status == Status.INACTIVE;
    }

    public boolean isZoomed() {
        return status == Status.ZOOMED;
    }

    public boolean isActiveOrZoomed() {
        return isActive() || isZoomed();
    }

    public boolean isDisposed() {
        return status == Status.DISPOSED;
    }
}
