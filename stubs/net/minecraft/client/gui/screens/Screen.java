// Stand-in for the Minecraft client (not the real one): a screen is its title and its buttons (label and action).
package net.minecraft.client.gui.screens;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Screen {
    public final Map<String, Runnable> buttons = new LinkedHashMap<>();
    protected final Component title;
    public Minecraft minecraft;

    protected Screen(Component title) {
        this.title = title;
    }

    public void init() {
    }

    protected void addButton(Component label, Runnable action) {
        buttons.put(label.getString(), action);
    }

    public String toString() {
        return title.getString() + " " + buttons.keySet();
    }
}
