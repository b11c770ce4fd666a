package com.torrazo.ui.app;

/**
 * <p>
 * <b>Summary</b><br>
 * A listener to the system's notifications.
 * </p>
 */
public interface INotificationListener {

    /**
     * This enumeration defines the available notification types.
     */
    public static enum ENotification {

        /** The application is about to be saved. */
        ABOUT_TO_SAVE,

        /** The view has been activated. */
        VIEW_ACTIVATED,

        /** The view has been deactivated. */
        VIEW_DEACTIVATED;

    }

    /**
     * Called with one of the ENotification values. Implementations can switch on it to react to
     * save and view activation events.
     */
    public void notify(ENotification notification);

}
