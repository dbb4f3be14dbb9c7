/*
 * The Java 17 fix for Elasticsearch 1.7, the one file in stubs/ (not a stand-in: the server and the
 * client stay the real ones from Maven Central).
 *
 * ES 1.7's org.elasticsearch.monitor.jvm.JvmInfo calls RuntimeMXBean.getBootClassPath() in its
 * static initializer, which throws on Java 9+, so every JVM that builds an ES 1.7 node or client dies.
 * install() attaches an agent that rewrites that one constant-pool name to getLibraryPath (same
 * descriptor) while JvmInfo loads. main runs the class named by its first argument after installing it.
 */
package launcher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import net.bytebuddy.agent.ByteBuddyAgent;

public class Java17Launcher {
    private static boolean installed;

    public static void main(String[] args) throws Exception {
        install();
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    public static synchronized void install() {
        if (installed)
            return;
        Instrumentation instrumentation = ByteBuddyAgent.install();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] classfile) {
                if (!"org/elasticsearch/monitor/jvm/JvmInfo".equals(className))
                    return null;
                try {
                    return renameUtf8(classfile, "getBootClassPath", "getLibraryPath");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        installed = true;
    }

    // copies the class file, replacing the constant-pool UTF-8 entry `from` with `to`
    static byte[] renameUtf8(byte[] classfile, String from, String to) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(classfile));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(classfile.length);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    String value = in.readUTF();
                    out.writeUTF(from.equals(value) ? to : value);
                    break;
                case 5: case 6: // long and double take two slots
                    out.writeLong(in.readLong());
                    i++;
                    break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.writeInt(in.readInt());
                    break;
                case 15:
                    out.writeByte(in.readUnsignedByte());
                    out.writeShort(in.readUnsignedShort());
                    break;
                default: // 7, 8, 16, 19, 20: one index
                    out.writeShort(in.readUnsignedShort());
            }
        }
        in.transferTo(out);
        return bytes.toByteArray();
    }
}
