package fyi.coolapps.jarswap;

import org.bukkit.plugin.java.JavaPlugin;

/** A plugin for the tests: its command (its name in lower case) answers its name and version; a version ending -broken does not enable. */
public class Sample extends JavaPlugin {
    @Override
    public void onEnable() {
        String version = getDescription().getVersion();
        if (version.endsWith("-broken")) throw new IllegalStateException("broken on purpose");
        getCommand(getName().toLowerCase()).setExecutor((sender, command, label, args) -> {
            sender.sendMessage(getName() + " " + version + " answers");
            return true;
        });
    }
}
