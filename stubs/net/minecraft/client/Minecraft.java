// Stand-in for the Minecraft client (not the real one): screens and typed button presses, no game.
// The agent patches doWorldLoad.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import net.minecraft.client.gui.Gui;

public class Minecraft {
    public final Gui gui = new Gui(this);
    private volatile boolean running = true;

    public void doWorldLoad(String world) {
        System.out.println("Loading world: " + world);
    }

    public void stop() {
        running = false;
        System.out.println("Stopping!");
    }

    public boolean isRunning() {
        return running;
    }

    // Each typed line is the label of a button on the current screen to press.
    public void run() throws IOException {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (running && (line = input.readLine()) != null) {
            Runnable action = gui.screen.buttons.get(line.strip());
            if (action != null) action.run();
            else System.out.println("No button " + line.strip() + " on this screen");
        }
    }
}
