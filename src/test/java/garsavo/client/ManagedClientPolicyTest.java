/*
 * Unit tests for ManagedClientPolicy's two static checks: blockedScreen, which matches fully
 * qualified screen class names, and allowedAddress, which compares host and port with the endpoint
 * in the garsavo.school.endpoint system property.
 */
package garsavo.client;

import static garsavo.client.ManagedClientPolicy.allowedAddress;
import static garsavo.client.ManagedClientPolicy.blockedScreen;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class ManagedClientPolicyTest {
    @Test
    void blocksTheMenusThatLeaveTheSchoolServer() {
        // Title, world selection, multiplayer, Realms and LAN menus must all be blocked, while the
        // pause screen stays open.
        for (String name : List.of("net.minecraft.client.gui.screens.TitleScreen",
                "net.minecraft.client.gui.screens.worldselection.SelectWorldScreen",
                "net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen",
                "com.mojang.realmsclient.RealmsMainScreen", "net.minecraft.client.gui.screens.ShareToLanScreen"))
            assertTrue(blockedScreen(name), name);
        assertFalse(blockedScreen("net.minecraft.client.gui.screens.PauseScreen"));
    }

    @Test
    void allowsOnlyTheRecordedLoopbackPort() {
        // With no recorded endpoint, nothing is allowed.
        System.clearProperty("garsavo.school.endpoint");
        assertFalse(allowedAddress("127.0.0.1", 25565));
        System.setProperty("garsavo.school.endpoint", "127.0.0.1:25565");
        assertTrue(allowedAddress("127.0.0.1", 25565));
        assertFalse(allowedAddress("127.0.0.1", 25566));
        assertFalse(allowedAddress("localhost", 25565));
        // Even an exact match is refused when the recorded port is 80, so the policy checks the
        // recorded endpoint itself, not only equality. The property stays set after this test.
        System.setProperty("garsavo.school.endpoint", "127.0.0.1:80");
        assertFalse(allowedAddress("127.0.0.1", 80));
    }
}
