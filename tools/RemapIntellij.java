// Rewrites the kotlin-android-extensions compiler plugin jar, built for kotlin-compiler-embeddable (IntelliJ classes
// under org.jetbrains.kotlin.com.intellij), for the plain compiler that kotlin-maven-plugin runs (com.intellij).
// Usage: java -cp asm.jar:asm-commons.jar RemapIntellij.java in.jar out.jar
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Copies each jar entry in order, passing class files through an ASM remapper that renames the
 * shaded prefix in type names and string constants, and copying other entries unchanged; output
 * goes to a ".part" file, then replaces the target.
 */
public class RemapIntellij {
    static final String FROM = "org/jetbrains/kotlin/com/intellij/", TO = "com/intellij/";

    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]), out = Paths.get(args[1]), part = Paths.get(args[1] + ".part");
        // Only a strictly newer output skips the rebuild.
        if (Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(in)) > 0) return;
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                // e.g. org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes
                // com/intellij/psi/PsiElement.
                return name.startsWith(FROM) ? TO + name.substring(FROM.length()) : name;
            }
            @Override public Object mapValue(Object value) {
                if (value instanceof String) {
                    // Both slash and dotted forms are replaced, anywhere in the string.
                    return ((String) value).replace(FROM, TO).replace(FROM.replace('/', '.'), TO.replace('/', '.'));
                }
                return super.mapValue(value);
            }
        };
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(part))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] data = zin.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassReader reader = new ClassReader(data);
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                }
                // A fresh entry drops the old size and CRC, which no longer match rewritten bytes.
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(data);
                zout.closeEntry();
            }
        }
        // The move runs after the streams close, so the target never holds a partial jar.
        Files.move(part, out, StandardCopyOption.REPLACE_EXISTING);
    }
}
