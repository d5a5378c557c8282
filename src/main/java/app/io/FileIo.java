/*
 * Reads or writes a whole file as UTF-8 text in one call, turning an IOException into an
 * UncheckedIOException so callers need no throws clause.
 */
package app.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Whole-file text reads and writes in UTF-8
public final class FileIo {
    public static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeText(File file, String text) {
        try {
            // With no open options the file is created or truncated, so earlier text is replaced.
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
