/*
 * Names the basic editor texts; each constant's toString looks up its text through StringResource.
 */
package com.torrazo.ui.app.base;

import com.torrazo.utilities.StringResource;

/**
 * Texts of the basic editors.
 */
public enum BasicEditorStrings {
    INTERNAL_ERROR_FORMAT,
    CALL_FROM_EVENT_QUEUE,
    ACTIVE_TOOL_FORMAT;

    @Override
    public String toString() {
        return StringResource.getResourceString(this);
    }
}
