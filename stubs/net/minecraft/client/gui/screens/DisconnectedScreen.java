// Stand-in for the Minecraft client (not the real one). The agent patches init() and its two button lambdas.
package net.minecraft.client.gui.screens;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    static final Component TO_TITLE = Component.literal("Back to Title Screen");
    private final Component buttonText = Component.literal("Back");
    private final Screen parent;
    private final Component reason;
    Optional<Path> report = Optional.empty();
    Optional<URI> bugReportLink = Optional.empty();

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    public void init() {
        report.ifPresent(path -> addButton(Component.literal("Open Report Directory"), () -> System.out.println("Report: " + path)));
        bugReportLink.ifPresent(link -> addButton(Component.literal("Report Server Bug"), openLink(link)));
        if (parent != null) addButton(buttonText, () -> minecraft.gui.setScreen(parent));
        else addButton(TO_TITLE, () -> minecraft.gui.setScreen(new TitleScreen()));
    }

    /**
     * Only prints the link, where the real client asks the player to confirm before opening it in
     * a browser.
     */
    private static Runnable openLink(URI link) {
        return () -> System.out.println("Open link: " + link);
    }

    public String toString() {
        return title.getString() + ": " + reason.getString() + " " + buttons.keySet();
    }
}
