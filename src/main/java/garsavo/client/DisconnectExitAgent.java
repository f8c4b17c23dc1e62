/*
 * Java agent that, at startup, checks its endpoint argument, verifies four game client classes
 * against SHA-256 hashes from a bundled properties resource, and installs rewritten bytecode for
 * them. premain builds every replacement before it registers a transformer, so a hash mismatch, a
 * missing class or a failed rewrite stops the launch first. transform rewrites the disconnect
 * screen so its buttons stop the client. transformManaged sends screen changes, connection starts
 * and world loads through ManagedClientPolicy. Both rewriters count their edits and run the
 * class-file verifier, so an unexpected class layout throws instead of loading partly patched.
 */
package garsavo.client;

import java.io.InputStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeModel;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.MethodModel;
import java.lang.classfile.MethodTransform;
import java.lang.classfile.Opcode;
import java.lang.classfile.instruction.FieldInstruction;
import java.lang.classfile.instruction.InvokeInstruction;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Properties;

public final class DisconnectExitAgent {
    public static final String TARGET = "net/minecraft/client/gui/screens/DisconnectedScreen";
    public static final String GUI = "net/minecraft/client/gui/Gui";
    public static final String CONNECT = "net/minecraft/client/gui/screens/ConnectScreen";
    public static final String MC = "net/minecraft/client/Minecraft";
    /**
     * Each entry needs a hash keyed by its internal name in client-screen.properties, or premain
     * throws; TARGET goes through transform, the rest through transformManaged.
     */
    public static final String[] TARGETS = {TARGET, GUI, CONNECT, MC};
    static final ClassDesc POLICY = ClassDesc.of("garsavo.client.ManagedClientPolicy");
    static final ClassDesc BASE_SCREEN = ClassDesc.of("net.minecraft.client.gui.screens.Screen");
    static final ClassDesc ADDRESS = ClassDesc.of("net.minecraft.client.multiplayer.resolver.ServerAddress");
    static final ClassDesc SCREEN = ClassDesc.of(TARGET.replace('/', '.'));
    static final ClassDesc MINECRAFT = ClassDesc.of("net.minecraft.client.Minecraft");
    static final ClassDesc COMPONENT = ClassDesc.of("net.minecraft.network.chat.Component");
    static final ClassDesc MUTABLE = ClassDesc.of("net.minecraft.network.chat.MutableComponent");

    public static void premain(String endpoint, Instrumentation inst) throws Exception {
        if (endpoint == null || !endpoint.matches("127\\.0\\.0\\.1:[1-9][0-9]{3,4}")
                || Integer.parseInt(endpoint.substring(10)) > 65535)
            throw new IllegalStateException("Start the managed client from the account launcher");
        // ManagedClientPolicy.allowedAddress reads this property back, so it must be set before
        // any patched class runs.
        System.setProperty("garsavo.school.endpoint", endpoint);
        Properties properties = new Properties();
        try (InputStream manifest = DisconnectExitAgent.class.getResourceAsStream("/client-screen.properties")) {
            properties.load(manifest);
        }
        var replacements = new HashMap<String, byte[]>();
        for (var target : TARGETS) {
            byte[] original;
            try (InputStream resource = ClassLoader.getSystemResourceAsStream(target + ".class")) {
                if (resource == null) throw new IllegalStateException("Unsupported Minecraft client");
                original = resource.readAllBytes();
            }
            // The hex digest must equal the property for this class, so any other client build is
            // rejected rather than patched.
            var digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(original));
            if (!digest.equals(properties.getProperty(target)))
                throw new IllegalStateException("Client version mismatch; update the launcher");
            replacements.put(target, target.equals(TARGET) ? transform(original) : transformManaged(target, original));
        }
        inst.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class<?> type, ProtectionDomain domain, byte[] bytes) {
                // Returning null leaves a class unchanged; a same-named class defined by any
                // loader other than the system loader is not replaced.
                if (!replacements.containsKey(name) || loader != ClassLoader.getSystemClassLoader()) return null;
                if (name.equals(TARGET)) System.setProperty("garsavo.disconnect-exit.active", "true");
                // These properties record, class by class, which replacements were actually handed
                // to the JVM.
                System.setProperty("garsavo.school.active." + name, "true");
                return replacements.get(name);
            }
        });
    }

    public static byte[] transformManaged(String target, byte[] original) {
        // The hierarchy resolver reads classes from the system loader so the library can compute
        // stack maps for the edited code.
        ClassFile file = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
                ClassHierarchyResolver.ofResourceParsing(ClassLoader.getSystemClassLoader())));
        // A one-element array lets the lambdas below update the count, since they can only capture
        // effectively final locals.
        int[] applied = new int[1];
        byte[] result = file.transformClass(file.parse(original), (builder, element) -> {
            if (element instanceof MethodModel method) {
                String name = method.methodName().stringValue();
                if (target.equals(GUI) && name.equals("setScreen") && method.methodType().stringValue()
                        .equals("(Lnet/minecraft/client/gui/screens/Screen;)V")) {
                    builder.transformMethod(method, MethodTransform.transformingCode((code, item) -> {
                        if (item instanceof FieldInstruction field && field.opcode() == Opcode.PUTFIELD
                                && field.name().equalsString("screen")) {
                            applied[0]++;
                            // The new screen value sits on the stack just before the store; filter
                            // may swap it for the notice, and dup plus astore 1 also writes the
                            // result into the parameter slot so later code in the method sees the
                            // same screen.
                            code.invokestatic(POLICY, "filter", MethodTypeDesc.of(BASE_SCREEN, BASE_SCREEN));
                            code.dup();
                            code.astore(1);
                        }
                        code.with(item);
                    }));
                    return;
                }
                // Matches by name only, for any descriptor, so the class must have exactly two
                // such methods for the count check below.
                if (target.equals(CONNECT) && (name.equals("startConnecting") || name.equals("connect"))) {
                    applied[0]++;
                    builder.transformMethod(method, MethodTransform.transformingCode(new CodeTransform() {
                        public void atStart(CodeBuilder code) {
                            // Loads local slots 1 and 2 as the client and the address; when
                            // authorize returns false (zero), IFEQ takes the inserted early return
                            // and the original body never runs.
                            code.aload(1).aload(2)
                                    .invokestatic(POLICY, "authorize", MethodTypeDesc.of(ConstantDescs.CD_boolean, MINECRAFT, ADDRESS))
                                    .ifThen(Opcode.IFEQ, deny -> deny.return_());
                        }

                        public void accept(CodeBuilder code, CodeElement item) {
                            code.with(item);
                        }
                    }));
                    return;
                }
                if (target.equals(MC) && name.equals("doWorldLoad")) {
                    applied[0]++;
                    // The original code attribute is dropped and other method elements are copied;
                    // the new body only passes this to deny.
                    builder.transformMethod(method, (methodBuilder, item) -> {
                        if (item instanceof CodeModel)
                            methodBuilder.withCode(code -> code.aload(0)
                                    .invokestatic(POLICY, "deny", MethodTypeDesc.of(ConstantDescs.CD_void, MINECRAFT))
                                    .return_());
                        else methodBuilder.with(item);
                    });
                    return;
                }
            }
            builder.with(element);
        });
        // Expected edit counts are 2 for CONNECT and 1 otherwise; for GUI that means exactly one
        // store to screen inside setScreen.
        if (applied[0] != (target.equals(CONNECT) ? 2 : 1))
            throw new IllegalStateException("Unsupported managed client structure: " + target);
        // Verification runs on the finished bytes, so a stack mismatch from the edits above throws
        // here rather than at class load.
        var problems = file.verify(result);
        if (!problems.isEmpty()) throw new IllegalStateException("Invalid managed client transformation: " + problems);
        return result;
    }

    public static byte[] transform(byte[] original) {
        // Slots count replaced lambda bodies, replaced label reads and removed ifPresent calls;
        // each must reach exactly 2.
        int[] applied = new int[3];
        ClassFile file = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
                ClassHierarchyResolver.ofResourceParsing(ClassLoader.getSystemClassLoader())));
        byte[] result = file.transformClass(file.parse(original), (builder, element) -> {
            if (element instanceof MethodModel method) {
                String name = method.methodName().stringValue();
                if (name.equals("lambda$init$3") || name.equals("lambda$init$4")) {
                    applied[0]++;
                    builder.transformMethod(method, (methodBuilder, item) -> {
                        if (item instanceof CodeModel) {
                            // Both lambda bodies become this.minecraft.stop() followed by return,
                            // discarding their original logic.
                            methodBuilder.withCode(code -> code.aload(0)
                                    .getfield(SCREEN, "minecraft", MINECRAFT)
                                    .invokevirtual(MINECRAFT, "stop", MethodTypeDesc.of(ConstantDescs.CD_void))
                                    .return_());
                        } else methodBuilder.with(item);
                    });
                    return;
                }
                if (name.equals("init")) {
                    builder.transformMethod(method, MethodTransform.transformingCode((code, item) -> {
                        if (item instanceof FieldInstruction field && (field.name().equalsString("buttonText")
                                || field.name().equalsString("TO_TITLE"))) {
                            applied[1]++;
                            // A GETFIELD's receiver is still on the stack and must be popped; a
                            // static read has none. The literal component then takes the place of
                            // the value that was read, through the interface static
                            // Component.literal.
                            if (field.opcode() == Opcode.GETFIELD) code.pop();
                            code.ldc("退出游戏").invokestatic(COMPONENT, "literal",
                                    MethodTypeDesc.of(MUTABLE, ConstantDescs.CD_String), true);
                        } else if (item instanceof InvokeInstruction invoke
                                && invoke.owner().asInternalName().equals("java/util/Optional")
                                && invoke.name().equalsString("ifPresent")) {
                            // Both arguments of ifPresent are discarded unused, so whatever the
                            // consumer would have done with the value is skipped.
                            applied[2]++;
                            code.pop().pop(); // drop the Optional and its consumer
                        } else code.with(item);
                    }));
                    return;
                }
            }
            builder.with(element);
        });
        // All three counts must be exactly 2; a class with more or fewer matches is rejected
        // rather than partly rewritten.
        if (applied[0] != 2 || applied[1] != 2 || applied[2] != 2)
            throw new IllegalStateException("Unsupported disconnect screen structure");
        var problems = file.verify(result);
        if (!problems.isEmpty()) throw new IllegalStateException("Invalid disconnect screen transformation: " + problems);
        return result;
    }
}
