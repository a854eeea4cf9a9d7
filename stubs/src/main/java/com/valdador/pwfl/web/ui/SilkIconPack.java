package com.valdador.pwfl.web.ui;

/** Stand-in for the host's icon set: the icons the plug-ins name. */
public enum SilkIconPack {
    APPLICATION_FORM,
    APPLICATION_SIDE_BOXES
}
