// Stand-in for the Minecraft client (not the real one): only what garsavo's agent and policy use.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
