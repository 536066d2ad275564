package com.velbetro.android;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Validates and extracts game data from a ZIP archive or an unpacked installer folder. */
public final class GameDataZip {
    static final long MAX_BYTES = 2L * 1024L * 1024L * 1024L;
    static final int MAX_ENTRIES = 50_000;

    private GameDataZip() {
    }

    public static boolean isReady(File root) {
        return isReady(root, "original");
    }

    public static boolean isReady(File root, String gameId) {
        boolean original = new File(root, "DATA/GENERAL.TXT").isFile()
                && new File(root, "DATA/KEYMAP_0.TXT").isFile()
                && new File(root, "DATA/CARS").isDirectory();
        if (!original) {
            return false;
        }
        if ("splat".equals(gameId)) {
            return new File(root, "DATA/RACES/CASTLE.TXT").isFile()
                    && new File(root, "DATA/RACES/CASTLE2.TXT").isFile();
        }
        return new File(root, "DATA/RACES/CITYA1.TXT").isFile()
                && !new File(root, "DATA/RACES/CASTLE.TXT").exists();
    }

    private static String safePath(String name) throws IOException {
        String normalized = name.replace('\\', '/');
        if (normalized.startsWith("/") || normalized.contains(":") || normalized.indexOf('\u0000') >= 0) {
            throw new IOException("Invalid archive path");
        }
        StringBuilder safe = new StringBuilder();
        for (String part : normalized.split("/")) {
            if (part.equals("..")) {
                throw new IOException("Invalid archive path");
            }
            if (!part.isEmpty() && !part.equals(".")) {
                if (safe.length() > 0) {
                    safe.append('/');
                }
                safe.append(part);
            }
        }
        return safe.toString();
    }

    public static void extract(InputStream input, File destination) throws IOException {
        extract(input, destination, "original");
    }

    public static void extract(InputStream input, File destination, String gameId) throws IOException {
        File staging = destination.getAbsoluteFile().getParentFile();
        if (!staging.isDirectory() && !staging.mkdirs()) {
            throw new IOException("Cannot create import staging");
        }
        File archive = File.createTempFile("carma-archive-", ".zip", staging);
        try {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(archive))) {
                copy(input, out, MAX_BYTES);
            }
            extract(archive, destination, gameId);
        } finally {
            if (!archive.delete() && archive.exists()) {
                archive.deleteOnExit();
            }
        }
    }

    public static void extract(File source, File destination, String gameId) throws IOException {
        try (ZipFile zip = new ZipFile(source)) {
            Map<String, String> entries = new LinkedHashMap<>();
            int count = 0;
            for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements();) {
                ZipEntry entry = it.nextElement();
                if (++count > MAX_ENTRIES) {
                    throw new IOException("Too many archive entries");
                }
                String name = safePath(entry.getName());
                if (entries.put(name.toUpperCase(Locale.ROOT) + (entry.isDirectory() ? "/" : ""), entry.getName()) != null) {
                    throw new IOException("Duplicate archive path: " + name);
                }
            }
            extract(entries, name -> zip.getInputStream(zip.getEntry(name)), destination, gameId);
        }
    }

    static void extractDirectory(File root, File destination, String gameId) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        collect(root, root, entries);
        extract(entries, name -> new FileInputStream(new File(root, name)), destination, gameId);
    }

    private static void collect(File root, File directory, Map<String, String> entries) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("Cannot read unpacked installer");
        }
        for (File child : children) {
            String rootPath = root.getCanonicalPath();
            String canonicalChild = child.getCanonicalPath();
            String expectedChild = new File(directory.getCanonicalFile(), child.getName()).getPath();
            if (!canonicalChild.equals(expectedChild) || !canonicalChild.startsWith(rootPath + File.separator)) {
                throw new IOException("Unsafe installer path");
            }
            if (child.isDirectory()) {
                collect(root, child, entries);
            } else {
                String name = safePath(root.toURI().relativize(child.toURI()).getPath());
                if (entries.put(name.toUpperCase(Locale.ROOT), name) != null) {
                    throw new IOException("Duplicate installer path");
                }
                if (entries.size() > MAX_ENTRIES) {
                    throw new IOException("Too many installer files");
                }
            }
        }
    }

    private interface Source {
        InputStream open(String name) throws IOException;
    }

    private static void extract(Map<String, String> entries, Source source, File destination,
            String gameId) throws IOException {
        if (!"original".equals(gameId) && !"splat".equals(gameId)) {
            throw new IOException("Unknown game selection");
        }
        if (destination.exists()) {
            throw new IOException("Import destination already exists");
        }
        List<String> dataRoots = new ArrayList<>();
        for (String name : entries.keySet()) {
            if (name.endsWith("DATA/GENERAL.TXT")) {
                String root = name.substring(0, name.length() - "DATA/GENERAL.TXT".length());
                if (!root.isEmpty() && !root.endsWith("/") || root.contains("__SUPPORT/")) {
                    continue;
                }
                boolean splat = entries.containsKey(root + "DATA/RACES/CASTLE.TXT");
                boolean expected = "splat".equals(gameId)
                        ? splat && entries.containsKey(root + "DATA/RACES/CASTLE2.TXT")
                        : !splat && entries.containsKey(root + "DATA/RACES/CITYA1.TXT");
                if (expected) {
                    dataRoots.add(root);
                }
            }
        }
        if (dataRoots.isEmpty()) {
            throw new IOException("Cannot find complete " + GameContent.label(gameId)
                    + " DATA in this file. Select the matching game and supply the full PC data.");
        }
        if (dataRoots.size() != 1) {
            throw new IOException("Multiple copies of " + GameContent.label(gameId)
                    + " found. Choose an archive containing one installation.");
        }
        String dataRoot = dataRoots.get(0);
        String dataRootName = dataRoot.isEmpty() ? "" : dataRoot.substring(0, dataRoot.length() - 1);
        String dataRootBase = dataRootName.substring(dataRootName.lastIndexOf('/') + 1);
        String supportName = "splat".equals(gameId) ? "CARSPLAT" : "CARMA";
        List<String> supportRoots = new ArrayList<>();
        String supportBase = dataRoot.isEmpty() ? "" : dataRootBase.equals(supportName)
                ? dataRoot.substring(0, dataRoot.length() - dataRootBase.length() - 1) : dataRoot;
        while (true) {
            String support = supportBase + "__SUPPORT/APP/" + supportName + "/";
            for (String name : entries.keySet()) {
                if (name.startsWith(support + "DATA/")) {
                    supportRoots.add(support);
                    break;
                }
            }
            if (!supportRoots.isEmpty() || supportBase.isEmpty()) {
                break;
            }
            String parent = supportBase.substring(0, supportBase.length() - 1);
            int slash = parent.lastIndexOf('/');
            supportBase = slash < 0 ? "" : parent.substring(0, slash + 1);
        }
        if (!destination.mkdirs()) {
            throw new IOException("Cannot create import directory");
        }
        long remaining = MAX_BYTES;
        Map<String, Boolean> trees = new LinkedHashMap<>();
        trees.put(dataRoot, true);
        String musicParent = dataRoot;
        while (true) {
            boolean directMusic = false;
            for (String name : entries.keySet()) {
                if (name.startsWith(musicParent + "MUSIC/") && !name.endsWith("/")) {
                    directMusic = true;
                    break;
                }
            }
            if (directMusic) {
                if (!musicParent.equals(dataRoot)) {
                    trees.put(musicParent, false);
                }
                break;
            }
            if (musicParent.isEmpty()) {
                break;
            }
            String parent = musicParent.substring(0, musicParent.length() - 1);
            int slash = parent.lastIndexOf('/');
            musicParent = slash < 0 ? "" : parent.substring(0, slash + 1);
        }
        for (String support : supportRoots) {
            trees.put(support, true);
        }
        for (Map.Entry<String, Boolean> tree : trees.entrySet()) {
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            String match = tree.getKey();
            if (!entry.getKey().startsWith(match)) {
                continue;
            }
            String name = entry.getKey().substring(match.length());
            if (!((tree.getValue() && name.startsWith("DATA/")) || name.startsWith("MUSIC/"))) {
                continue;
            }
            if (name.startsWith("MUSIC/")) {
                String originalMusic = safePath(entry.getValue());
                String track = originalMusic.substring(match.length() + 5);
                name = "MUSIC" + track + (name.endsWith("/") ? "/" : "");
            }
            File output = new File(destination, name);
            if (!output.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid output path");
            }
            if (name.endsWith("/")) {
                if (!output.isDirectory() && !output.mkdirs()) {
                    throw new IOException("Cannot create folder");
                }
                continue;
            }
            File parent = output.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create data folder");
            }
            try (InputStream in = source.open(entry.getValue());
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
                remaining -= copy(in, out, remaining);
            }
        }
        }
        if (!isReady(destination, gameId)) {
            throw new IOException("Incomplete " + GameContent.label(gameId)
                    + " data: missing KEYMAP_0.TXT, CARS or race files. Include the matching GOG support files when present.");
        }
    }

    static long copy(InputStream in, OutputStream out, long remaining) throws IOException {
        long copied = 0L;
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = in.read(buffer)) != -1;) {
            copied += read;
            if (copied > remaining) {
                throw new IOException("Import exceeds 2 GiB limit");
            }
            out.write(buffer, 0, read);
        }
        return copied;
    }

    public static void deleteTree(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Cannot list " + file.getName());
            }
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("Cannot remove " + file.getName());
        }
    }
}
