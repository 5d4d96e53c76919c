import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.MethodNode;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Build tool: copies android-all and merges the compiled stand-ins of stubs/ into the copy, since
 * Robolectric reads a class from android-all before the class path. A class the jar lacks is added
 * whole; into a class it has go only the stand-in's new fields and methods (no constructor, no
 * static initializer) and its new InnerClasses entries.
 *
 * Usage: MergeStubs android-all.jar stub-classes-dir merged.jar
 */
public class MergeStubs {

    public static void main(String[] args) throws IOException {
        Path source = Paths.get(args[0]);
        Path stubs = Paths.get(args[1]);
        Path target = Paths.get(args[2]);
        List<Path> classes;
        try (Stream<Path> files = Files.walk(stubs)) {
            classes = files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
        }
        long newest = source.toFile().lastModified();
        for (Path c : classes) {
            newest = Math.max(newest, c.toFile().lastModified());
        }
        if (Files.exists(target) && target.toFile().lastModified() > newest) {
            return;
        }
        Path partial = Paths.get(target + ".part");
        Files.copy(source, partial, StandardCopyOption.REPLACE_EXISTING);
        try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + partial.toUri()),
                Collections.<String, Object>emptyMap())) {
            for (Path c : classes) {
                Path entry = jar.getPath(stubs.relativize(c).toString().replace('\\', '/'));
                byte[] stub = Files.readAllBytes(c);
                if (Files.exists(entry)) {
                    Files.write(entry, merge(Files.readAllBytes(entry), stub));
                } else {
                    // New packages need their parent directories created in the zip file system
                    // before the entry can be written.
                    Files.createDirectories(entry.getParent());
                    Files.write(entry, stub);
                }
            }
        }
        // The zip file system writes its changes to disk when it closes, so the move must come
        // after the try block.
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Merged " + classes.size() + " stand-in classes into " + target);
    }

    private static byte[] merge(byte[] original, byte[] stub) {
        ClassNode base = read(original);
        ClassNode extra = read(stub);
        for (FieldNode field : extra.fields) {
            // Fields are matched by name only, so a jar field with the same name stays as it is,
            // even if its type differs.
            if (base.fields.stream().noneMatch(f -> f.name.equals(field.name))) {
                base.fields.add(field);
            }
        }
        for (MethodNode method : extra.methods) {
            if (!method.name.startsWith("<") && base.methods.stream()
                    .noneMatch(m -> m.name.equals(method.name) && m.desc.equals(method.desc))) {
                base.methods.add(method);
            }
        }
        for (InnerClassNode inner : extra.innerClasses) {
            // InnerClasses entries are matched by inner class name alone.
            if (base.innerClasses.stream().noneMatch(i -> i.name.equals(inner.name))) {
                base.innerClasses.add(inner);
            }
        }
        ClassWriter writer = new ClassWriter(0);
        base.accept(writer);
        return writer.toByteArray();
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Flag 0 keeps debug information and stack map frames, so they are written out again
        // unchanged.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }
}
