package com.mathworks.project.impl.settingsui;

/**
 * How EnumWidget shows options: radio buttons in a row or column, or a combo box.
 */
public enum EnumWidgetStyle {
    RADIO_HORIZONTAL,
    RADIO_VERTICAL,
    COMBO_BOX,
    /** The combo box of InterfaceAssemblyEnumWidget, which is shown with an external label. */
    TSA_ASSEMBLY
}
