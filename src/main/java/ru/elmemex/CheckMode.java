package ru.elmemex;

// Имя константы сохраняется в sessions.properties.
enum CheckMode {
    /**
     * Renaming a constant makes saved sessions using the old name fail to load.
     */
    DISCORD, ANYDESK
}
