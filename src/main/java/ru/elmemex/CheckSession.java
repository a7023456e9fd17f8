package ru.elmemex;

import java.util.UUID;

/**
 * Длительное хранение состояния игрока во время проверки.
 * Последнее имя используется для поиска игрока в /unss.
 */
record CheckSession(UUID playerId, String lastName, CheckMode mode, StoredLocation originalLocation) {
    /**
     * Keeps the original location, so a repeated /ss never moves the return point.
     */
    CheckSession withMode(CheckMode newMode, String newName) {
        return new CheckSession(playerId, newName, newMode, originalLocation);
    }
}
