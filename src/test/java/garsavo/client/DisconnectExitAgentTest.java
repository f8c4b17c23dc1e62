/*
 * Feeds DisconnectExitAgent class bytes that lack the shape it patches, and checks that each
 * transform refuses them with an IllegalStateException and a fixed message. The compiled
 * TitleScreen is the wrong input for both transform and transformManaged, and a generated class
 * reaches the check that runs after a managed transformation.
 */
package garsavo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.classfile.ClassFile;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import org.junit.jupiter.api.Test;

class DisconnectExitAgentTest {
    @Test
    void refusesClientClassesWithoutTheExpectedStructure() throws Exception {
        byte[] title = ClassLoader.getSystemResourceAsStream("net/minecraft/client/gui/screens/TitleScreen.class").readAllBytes();
        assertEquals("Unsupported disconnect screen structure",
                assertThrows(IllegalStateException.class, () -> DisconnectExitAgent.transform(title)).getMessage());
        assertEquals("Unsupported managed client structure: " + DisconnectExitAgent.GUI, assertThrows(IllegalStateException.class,
                () -> DisconnectExitAgent.transformManaged(DisconnectExitAgent.GUI, title)).getMessage());
        // Uses the java.lang.classfile API to build a Minecraft class whose doWorldLoad(String) is
        // static and only returns. Just the message prefix is asserted, so the rest of the message
        // is free to vary.
        byte[] staticWorldLoad = ClassFile.of().build(ClassDesc.of("net.minecraft.client.Minecraft"), type -> type.withMethodBody(
                "doWorldLoad", MethodTypeDesc.ofDescriptor("(Ljava/lang/String;)V"), ClassFile.ACC_STATIC, code -> code.return_()));
        assertTrue(assertThrows(IllegalStateException.class, () -> DisconnectExitAgent.transformManaged(DisconnectExitAgent.MC,
                staticWorldLoad)).getMessage().startsWith("Invalid managed client transformation: "));
    }
}
