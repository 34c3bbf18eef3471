/*
 * Builds record file paths of the form parent/sub/name.ext and reads a time and a volume back out
 * of names shaped like time_volume. When a directory holds more entries than allowed, it deletes
 * the lowest-volume recording. The extension comes from indexing SUPPORT_EXTENSIONS with the
 * RecordFormat ordinal, so the order of the array must follow the order of the enum.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import android.util.Log;

import java.io.File;

public final class RecordFileManager {
    public enum RecordFormat {
        LinearPCM,
        MPEG4,
    }

    private static final String[] SUPPORT_EXTENSIONS = {"wav", "m4a"};
    private static final RecordFormat RECORD_FORMAT = RecordFormat.LinearPCM;

    /**
     * The mkdirs result is ignored; the path is returned unchanged, so callers can nest calls.
     */
    private static String setupDir(String inDir) {
        File dir = new File(inDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return inDir;
    }

    /**
     * Creates both directories if they are absent; parent "/data", sub "rec" and name "100_42"
     * give "/data/rec/100_42.wav".
     */
    public static String createRecordFilePath(String parentDirectory, String subDirectory, String name) {
        String dirPath = RecordFileManager.setupDir(RecordFileManager.setupDir(parentDirectory) + "/" + subDirectory);
        return String.format("%s/%s.%s", dirPath, name, GetRecordFileExtension());
    }

    /**
     * Text after the last dot: "a.b.wav" gives "wav", and "noext", null or "" give "".
     */
    public static String getSuffix(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }

        int lastIndex = fileName.lastIndexOf(".");
        if (lastIndex == -1) {
            return "";
        }

        return fileName.substring(lastIndex + 1);
    }

    /**
     * String.split drops trailing empty pieces, so "a/b/" yields "b".
     */
    public static String getLastPathComponent(String path) {
        String[] paths = path.split("/");
        return paths[paths.length - 1];
    }

    // 0/test.wav => test
    public static String getLastPathComponentWithoutExtension(String path) {
        String lastFileName = getLastPathComponent(path);
        return lastFileName.replace(String.format(".%s", GetRecordFileExtension()), "");
    }

    /**
     * "…/100_42.wav" gives 100; a non-numeric first piece throws NumberFormatException.
     */
    public static long getTimeFromFilePath(String filePath) {
        String fileName = getLastPathComponentWithoutExtension(filePath);
        String[] pieces = fileName.split("_");
        String time = pieces[0];
        return Long.parseLong(time);
    }

    /**
     * The name needs at least one underscore; otherwise pieces[1] is out of bounds.
     */
    public static int getVolumeFromFilePath(String filePath) {
        String fileName = getLastPathComponentWithoutExtension(filePath);
        String[] pieces = fileName.split("_");
        String volume = pieces[1];
        return Integer.parseInt(volume);
    }

    /**
     * The count includes every entry in the directory, but only files with the record extension
     * can be deleted, and at most one per call. Volumes 40, 12, 55, 12 with maxFileCount 3 delete
     * the first 12, since only a strictly smaller volume replaces the choice.
     */
    public static boolean deleteMinimumVolumeFileIfNeeded(String parentDirectory, String subDirectory, int maxFileCount) {
        String dirPath = RecordFileManager.setupDir(RecordFileManager.setupDir(parentDirectory) + "/" + subDirectory);
        File dir = new File(dirPath);
        // listFiles returns null when the path is not a readable directory.
        if (dir.listFiles() == null) {
            return false;
        }

        File[] files = dir.listFiles();
        if (files.length <= maxFileCount) {
            return false;
        }

        File deleteFile = null;
        // -1 marks that no candidate has been seen yet.
        int minVolume = -1;
        for (File file : files) {
            if (!RecordFileManager.getSuffix(file.getName()).equals(RecordFileManager.GetRecordFileExtension())) {
                continue;
            }

            int v = getVolumeFromFilePath(file.getAbsolutePath());
            if (minVolume != -1 && v >= minVolume) {
                continue;
            }
            deleteFile = file;
            minVolume = v;
        }

        if (deleteFile != null) {
            if (deleteFile.delete()) {
                Log.d("RecordFileManager", String.format("%s is deleted, min volume: %d", deleteFile.getAbsolutePath(), minVolume));
                return true;
            } else {
                Log.d("RecordFileManager", String.format("%s deleted failed.", deleteFile.getAbsolutePath()));
            }
        }

        return false;
    }

    public static RecordFormat getRecordFormat() { return RECORD_FORMAT; }
    public static String GetRecordFileExtension() { return SUPPORT_EXTENSIONS[RECORD_FORMAT.ordinal()]; }
}
