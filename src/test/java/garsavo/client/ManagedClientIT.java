/*
 * Runs in a JVM started with the agent attached, so the client classes used here are already
 * patched and the agent's system properties are set. Most tests drive the client in-process
 * through a fresh Minecraft and read the resulting screen's toString. The start-up pin test
 * launches a separate client process instead.
 */
package garsavo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs with the built agent attached as -javaagent:...=127.0.0.1:25565, against the stand-in client in stubs/.
class ManagedClientIT {
    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so every test
     * starts with its own running client and no screen.
     */
    final Minecraft minecraft = new Minecraft();

    /**
     * The notice is recognised only by its title prefix. The second argument prints the actual
     * screen when the check fails.
     */
    void assertNotice() {
        assertTrue(minecraft.gui.screen.toString().startsWith("方块英语: "), minecraft.gui.screen.toString());
    }

    /**
     * Starts a second JVM from the same java.home with the built agent jar and the given class
     * path. Stderr is merged into stdout, and readAllBytes returns only once the process closes
     * its output, so the result is the client's whole output.
     */
    static String startClient(Path classPath) throws Exception {
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:target/garsavo-client-1.0.jar=127.0.0.1:25565", "-cp", classPath.toString(),
                "net.minecraft.client.main.Main").redirectErrorStream(true).start();
        return new String(client.getInputStream().readAllBytes());
    }

    @Test
    void startGuardRecordsTheLauncherEndpointAndRefusesOthers() {
        assertEquals("127.0.0.1:25565", System.getProperty("garsavo.school.endpoint"));
        // The key ends in Gui's internal class name, which shows the agent records one active flag
        // per patched class.
        assertEquals("true", System.getProperty("garsavo.school.active.net/minecraft/client/gui/Gui"));
        // Arrays.asList is used because List.of rejects null. A missing argument, a host name
        // instead of the loopback address, and port 70000 (above 65535) must all be refused.
        for (String endpoint : Arrays.asList(null, "localhost:25565", "127.0.0.1:70000"))
            assertEquals("Start the managed client from the account launcher", assertThrows(IllegalStateException.class,
                    () -> DisconnectExitAgent.premain(endpoint, null)).getMessage());
    }

    @Test
    void clientPinRefusesMissingOrChangedClientClasses(@TempDir Path classPath) throws Exception {
        // The fresh temp directory holds no client classes, so the agent has nothing to match.
        assertTrue(startClient(classPath).contains("Unsupported Minecraft client"));
        Path copy = classPath.resolve(DisconnectExitAgent.TARGET + ".class");
        // Flipping the lowest bit of the last byte keeps the file the same size but changes its
        // content, which must count as a different client version.
        byte[] changed = Files.readAllBytes(Path.of("target/classes", DisconnectExitAgent.TARGET + ".class"));
        changed[changed.length - 1] ^= 1;
        Files.createDirectories(copy.getParent());
        Files.write(copy, changed);
        assertTrue(startClient(classPath).contains("Client version mismatch; update the launcher"));
    }

    @Test
    void screenLockTurnsTheTitleScreenIntoTheNotice() {
        minecraft.gui.setScreen(new TitleScreen());
        assertNotice();
    }

    @Test
    void serverLockConnectsOnlyToTheRecordedPort() {
        // The outcome text begins with "host:port: " whether or not anything listens there, so
        // this passes on failure too. It only shows that the connection was not replaced by the
        // notice.
        ConnectScreen.startConnecting(null, minecraft, new ServerAddress("127.0.0.1", 25565));
        assertTrue(minecraft.gui.screen.toString().contains("127.0.0.1:25565: "), minecraft.gui.screen.toString());
        ConnectScreen.startConnecting(null, minecraft, new ServerAddress("127.0.0.1", 25566));
        assertNotice();
        // Same port as the recorded endpoint but a different host text, so it must still be
        // refused.
        ConnectScreen.startConnecting(null, minecraft, new ServerAddress("localhost", 25565));
        assertNotice();
    }

    @Test
    void singleplayerLockShowsTheNoticeInsteadOfAWorld() {
        minecraft.doWorldLoad("World");
        assertNotice();
    }

    @Test
    void disconnectScreenOnlyOffersToQuitTheClient() throws Exception {
        // A listening loopback socket lets the connect succeed. Unpatched, that would add a
        // bug-report button beside Back, since a parent is given.
        try (var server = new ServerSocket(25565, 1, InetAddress.getLoopbackAddress())) {
            ConnectScreen.startConnecting(new TitleScreen(), minecraft, new ServerAddress("127.0.0.1", 25565));
        }
        // List.copyOf keeps the insertion order of the screen's LinkedHashMap keys, so this
        // asserts exactly one button.
        assertEquals(List.of("退出游戏"), List.copyOf(minecraft.gui.screen.buttons.keySet()));
        minecraft.gui.screen.buttons.get("退出游戏").run();
        assertFalse(minecraft.isRunning());
        // A second client checks that the notice shown instead of a world offers the same quit
        // button.
        Minecraft noticed = new Minecraft();
        noticed.doWorldLoad("World");
        noticed.gui.screen.buttons.get("退出游戏").run();
        assertFalse(noticed.isRunning());
    }
}
