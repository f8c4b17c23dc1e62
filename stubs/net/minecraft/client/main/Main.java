// Stand-in for the Minecraft client (not the real one): its start, as the launcher runs it.
package net.minecraft.client.main;

import java.io.IOException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class Main {
    public static void main(String[] args) throws IOException {
        Minecraft minecraft = new Minecraft();
        minecraft.gui.setScreen(new TitleScreen());
        // Only the two quick-play options are read; the real Main parses a full option set.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--quickPlayMultiplayer"))
                ConnectScreen.startConnecting(new TitleScreen(), minecraft, ServerAddress.parseString(args[i + 1]));
            else if (args[i].equals("--quickPlaySingleplayer")) minecraft.doWorldLoad(args[i + 1]);
        }
        minecraft.run();
    }
}
