/*
 * Wires the plugin together on enable: it writes the default config if absent, builds the single
 * CheckManager, binds /ss and /unss with their tab completers, registers the listener and starts a
 * timer that counts ticks and drives CheckManager.tick. On disable it saves state one more time.
 */
package ru.elmemex;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** Сборочная точка плагина: проверяет команды, создаёт сервис проверок и запускает таймер. */
public final class ElmeMexPlugin extends JavaPlugin {
    private CheckManager checkManager;

    // Число тиков, отсчитанных таймером плагина.
    private long currentTickCounter;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        checkManager = new CheckManager(this);

        SSCommand ssCommand = new SSCommand(this, checkManager);
        PluginCommand ssPluginCommand = getCommand("ss");
        PluginCommand unssPluginCommand = getCommand("unss");
        // The plugin disables itself before the listener or timer are set up, so nothing else
        // runs.
        if (ssPluginCommand == null || unssPluginCommand == null) {
            getLogger().severe("Команды ss/unss отсутствуют в plugin.yml. Плагин отключён.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        ssPluginCommand.setExecutor(ssCommand);
        ssPluginCommand.setTabCompleter(ssCommand);
        UnssCommand unssCommand = new UnssCommand(this, checkManager);
        unssPluginCommand.setExecutor(unssCommand);
        unssPluginCommand.setTabCompleter(unssCommand);

        getServer().getPluginManager().registerEvents(new CheckListener(this, checkManager), this);
        // A delay of 1 and a period of 1 mean the counter is already 1 on the first call to tick,
        // and then grows by one each tick.
        getServer().getScheduler().runTaskTimer(this, () -> {
            currentTickCounter++;
            checkManager.tick();
        }, 1L, 1L);
        // После /reload Bukkit.getOnlinePlayers() уже содержит игроков, но событие входа уже прошло.
        getServer().getScheduler().runTask(this, checkManager::restoreLoadedOnlinePlayers);
        getLogger().info("ElmeMex 1.1.1 включён.");
    }

    @Override
    public void onDisable() {
        if (checkManager != null) {
            // Последнее явное сохранение дополняет сохранение после каждой мутации.
            checkManager.save();
        }
    }

    long getCurrentTickCounter() {
        return currentTickCounter;
    }
}
