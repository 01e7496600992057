/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/** The registered extensions of the host. */
public final class ExtensionList {
    private static final List<Object> EXTENSIONS = new CopyOnWriteArrayList<>();

    private ExtensionList() {
    }

    public static <T> List<T> lookup(Class<T> type) {
        return EXTENSIONS.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * With no instance this returns null and with several the first, unlike Jenkins, which throws
     * IllegalStateException unless exactly one is registered.
     */
    public static <T> T lookupSingleton(Class<T> type) {
        return lookup(type).stream().findFirst().orElse(null);
    }

    public static void add(Object extension) {
        EXTENSIONS.add(extension);
    }

    public static void clear() {
        EXTENSIONS.clear();
    }

    /** Instantiates and registers every {@link Extension} class compiled into the given package. */
    public static void scan(String packageName) {
        try {
            for (URL url : Collections.list(ExtensionList.class.getClassLoader().getResources(packageName.replace('.', '/')))) {
                Path dir = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                        String relative = dir.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                        Class<?> type = Class.forName(packageName + "." + relative.substring(0, relative.length() - 6));
                        if (type.isAnnotationPresent(Extension.class)) {
                            var constructor = type.getDeclaredConstructor();
                            constructor.setAccessible(true);
                            add(constructor.newInstance());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
