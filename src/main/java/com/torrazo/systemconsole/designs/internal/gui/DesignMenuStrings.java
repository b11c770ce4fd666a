package com.torrazo.systemconsole.designs.internal.gui;

import com.torrazo.utilities.StringResource;

/**
 * Texts of the designs' context menus. AUTO_LINK and LINK_INSTANCE_TO take a name (%s).
 */
public enum DesignMenuStrings
{
    LINK_DEVICE_TO,
    LINK_FROM_DEVICE,
    PROGRAM_DEVICE,
    DELETE_VIRTUAL,
    AUTO_LINK,
    UNLINK,
    NO_COMPATIBLE_DESIGNS,
    INSTANTIATE,
    LINK_INSTANCE_TO;

    @Override
    public String toString()
    {
        return StringResource.getResourceString(this);
    }
}
