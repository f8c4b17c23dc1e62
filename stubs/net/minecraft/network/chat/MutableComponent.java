// Stand-in for the Minecraft client (not the real one): only what garsavo's agent and policy use.
package net.minecraft.network.chat;

public final class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    public String getString() {
        return text;
    }
}
