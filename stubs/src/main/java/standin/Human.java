// Stand-in for a Paper server (stubs/), not the real one: the host that runs SKHomes here.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A player: everything it sees is printed with its name in front. */
final class Human extends Player.Spigot implements Player {

    private final Host host;
    private final String name;
    private final UUID id;
    final Map<String, Boolean> perms = new HashMap<>();
    boolean online;
    boolean op;
    Location at;
    InventoryView view;

    private record View(Inventory getTopInventory) implements InventoryView {}

    Human(Host host, String name) {
        this.host = host;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        return at.clone();
    }

    @Override
    public World getWorld() {
        return at.getWorld();
    }

    @Override
    public boolean hasPermission(String node) {
        return host.allowed(this, node);
    }

    @Override
    public void sendMessage(String message) {
        host.say(name + ": " + message);
    }

    @Override
    public void sendMessage(BaseComponent... components) {
        for (BaseComponent c : components) {
            StringBuilder line = new StringBuilder(name + ": " + c.toLegacyText());
            if (c.getClickEvent() != null) {
                line.append(" [click ").append(c.getClickEvent().getValue()).append(']');
            }
            HoverEvent hover = c.getHoverEvent();
            if (hover != null) {
                for (Content content : hover.getContents()) {
                    Object v = ((Text) content).getValue();
                    line.append(" [hover ").append(v instanceof BaseComponent[] a ? TextComponent.toLegacyText(a)
                            : v instanceof BaseComponent b ? b.toLegacyText() : v).append(']');
                }
            }
            host.say(line.toString());
        }
    }

    @Override
    public Spigot spigot() {
        return this;
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        host.say(name + ": sound " + sound + " " + volume + " " + pitch);
    }

    /** Folia refuses the synchronous teleport. */
    @Override
    public boolean teleport(Location location) {
        if (host.folia) {
            throw new UnsupportedOperationException("Must use teleportAsync while in region threading");
        }
        return moveTo(location);
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        // The future is already complete when it is returned, whereas Paper's teleportAsync may
        // complete it later, after the target chunks load.
        return CompletableFuture.completedFuture(moveTo(location));
    }

    /**
     * The move always reports success, unlike Bukkit, where a teleport returns false when it
     * fails, for example when its teleport event is cancelled.
     */
    private boolean moveTo(Location to) {
        at = to.clone();
        host.say(name + ": teleported to " + to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ());
        return true;
    }

    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> host.entityTask(this, plugin, task, retired);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        view = new View(inventory);
        host.show(this);
        return view;
    }

    @Override
    public void closeInventory() {
        if (view != null) {
            view = null;
            host.say(name + ": menu closed");
        }
    }
}
