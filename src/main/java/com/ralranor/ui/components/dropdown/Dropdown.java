package com.ralranor.ui.components.dropdown;

/** What a dropdown menu is used for; kept on the dropdown's interface. */
public enum Dropdown {
    /** A general filter or sort choice whose chosen index is sent with the dropdown's id. */
    GENERAL_USAGE_FILTER
}
