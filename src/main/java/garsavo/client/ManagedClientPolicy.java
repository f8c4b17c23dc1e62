/*
 * Runtime checks called from the patched client classes: screen changes, connection attempts and
 * world loads are checked here, and a refusal shows a fixed notice screen.
 */
package garsavo.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public final class ManagedClientPolicy {
    public static boolean blockedScreen(String name) {
        return name.equals("net.minecraft.client.gui.screens.TitleScreen")
                || name.startsWith("net.minecraft.client.gui.screens.worldselection.")
                || name.startsWith("net.minecraft.client.gui.screens.multiplayer.")
                || name.startsWith("com.mojang.realmsclient.")
                || name.equals("net.minecraft.client.gui.screens.ShareToLanScreen");
    }

    public static boolean allowedAddress(String host, int port) {
        String allowed = System.getProperty("garsavo.school.endpoint");
        return host != null && host.equals("127.0.0.1") && port >= 1024 && port <= 65535
                && ("127.0.0.1:" + port).equals(allowed);
    }

    public static Screen filter(Screen screen) {
        return screen != null && blockedScreen(screen.getClass().getName()) ? notice() : screen;
    }

    public static boolean authorize(Minecraft minecraft, ServerAddress address) {
        if (address != null && allowedAddress(address.getHost(), address.getPort())) return true;
        deny(minecraft);
        return false;
    }

    public static void deny(Minecraft minecraft) {
        // The notice goes through the patched setScreen, whose filter lets a DisconnectedScreen
        // through because blockedScreen does not list it.
        if (minecraft != null) minecraft.gui.setScreen(notice());
    }

    private static Screen notice() {
        // The parent screen is null, so the notice has no screen to return to.
        return new DisconnectedScreen(null, Component.literal("方块英语"),
                Component.literal("此客户端只开放方块英语服务器。请退出游戏，从启动器重新进入。"));
    }
}
