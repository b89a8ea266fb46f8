// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    void playSound(Location location, String sound, float volume, float pitch);

    Spigot spigot();

    class Spigot {

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
