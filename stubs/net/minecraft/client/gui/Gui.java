// Stand-in for the Minecraft client (not the real one). The agent patches setScreen's putfield screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    public Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * The real client keeps screen and setScreen on Minecraft.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        screen.minecraft = minecraft;
        screen.init();
        System.out.println(screen);
    }
}
