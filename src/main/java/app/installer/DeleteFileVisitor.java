/*
 * Deletes a directory tree when passed to Files.walkFileTree. Each file is removed as it is
 * visited, and each directory only after its entries, because a directory must be empty before it
 * can be deleted. A failure reported for a directory's contents is rethrown, which stops the walk.
 */
package app.installer;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class DeleteFileVisitor extends SimpleFileVisitor<Path> {
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        return deleteFile(file, attrs);
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        return handleFailedPath(dir, exc);
    }

    public FileVisitResult deleteFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.deleteIfExists(file);
        return FileVisitResult.CONTINUE;
    }

    public FileVisitResult handleFailedPath(Path path, IOException exception) throws IOException {
        if (exception != null) {
            throw exception;
        }
        Files.deleteIfExists(path);
        return FileVisitResult.CONTINUE;
    }
}
