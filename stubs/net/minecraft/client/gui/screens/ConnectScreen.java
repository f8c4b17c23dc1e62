// Stand-in for the Minecraft client (not the real one). The agent patches startConnecting and connect.
package net.minecraft.client.gui.screens;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;

    private ConnectScreen(Screen parent) {
        super(Component.literal("Connecting to the server..."));
        this.parent = parent;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.gui.setScreen(screen);
        screen.connect(minecraft, address);
    }

    // The stand-in speaks no game protocol: it opens a TCP connection, closes it and reports what happened.
    private void connect(Minecraft minecraft, ServerAddress address) {
        String where = address.getHost() + ":" + address.getPort();
        DisconnectedScreen outcome;
        // Connects on the caller's thread and blocks for up to five seconds, unlike the real
        // ConnectScreen, which connects on a separate thread.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), 5000);
            outcome = new DisconnectedScreen(parent, Component.literal("Disconnected"),
                    Component.literal(where + ": connected, then closed (no game protocol in this client)"));
            outcome.bugReportLink = Optional.of(URI.create("minecraft://" + where));
        } catch (IOException e) {
            outcome = new DisconnectedScreen(parent, Component.literal("Failed to connect to the server"),
                    Component.literal(where + ": " + e.getMessage()));
        }
        minecraft.gui.setScreen(outcome);
    }
}
