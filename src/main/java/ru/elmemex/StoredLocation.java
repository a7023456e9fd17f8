package ru.elmemex;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** Позиция, которую можно сохранить в файл: мир хранится по имени. */
record StoredLocation(String world, double x, double y, double z, float yaw, float pitch) {
    static StoredLocation from(Location location) {
        return new StoredLocation(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    /** Null, когда мир с этим именем не загружен. */
    Location resolve() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
    }
}
