// Stand-in for the Minecraft client (not the real one): the screen the client opens first.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    public void init() {
        addButton(Component.literal("Quit Game"), minecraft::stop);
    }
}
