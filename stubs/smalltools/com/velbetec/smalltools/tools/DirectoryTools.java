/*
 * Replacement of the maker's smalltools library, which is not served: only the members acilia
 * calls, written from those calls.
 */
package com.velbetec.smalltools.tools;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class DirectoryTools {

    /**
     * Creates the folder and its missing parents. True when the folder exists afterwards.
     */
    public static boolean createPath(String path) {
        return createPath(new File(path));
    }

    public static boolean createPath(File path) {
        return path.isDirectory() || path.mkdirs();
    }

    /**
     * Deletes the folder with all its content. A missing folder is left as it is.
     */
    public static void deleteFolder(File folder) {
        var children = folder.listFiles();
        if (children != null) {
            for (var child : children) {
                if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
                    deleteFolder(child);
                } else {
                    child.delete();
                }
            }
        }
        folder.delete();
    }

    /**
     * Every file and folder under the folder, each folder before its content, sorted by name.
     *
     * @param absolute true for absolute paths, false for paths relative to the folder
     */
    public static List<String> listFilesAndFoldersRecursively(File folder, boolean absolute) {
        var paths = new ArrayList<String>();
        var prefixLength = folder.getAbsolutePath().length() + 1;
        visitFilesAndFoldersRecursively(folder, file -> {
            var path = file.getAbsolutePath();
            paths.add(absolute ? path : path.substring(prefixLength));
        });
        return paths;
    }

    /**
     * Calls the visitor for every file and folder under the folder, each folder before its
     * content. The folder itself is not visited.
     */
    public static void visitFilesAndFoldersRecursively(File folder, Consumer<File> visitor) {
        var children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children, Comparator.comparing(File::getName));
        for (var child : children) {
            visitor.accept(child);
            if (child.isDirectory()) {
                visitFilesAndFoldersRecursively(child, visitor);
            }
        }
    }

}
