package net.zalnorio.mobilocker.helper.debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper {
    private static final int BUFFER_SIZE = 100 * 1024;

    /**
     * Stores each file under its base name only, so two inputs with the same file name give
     * duplicate entries, and putNextEntry throws.
     */
    public static void zip(String[] files, String zipPath) throws IOException {
        BufferedInputStream origin = null;
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
        try {
            byte[] data = new byte[BUFFER_SIZE];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    zipOutputStream.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        zipOutputStream.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        } finally {
            zipOutputStream.close();
        }
    }

    /**
     * Recurses into directories and stores each file under its full path. Null lists, which
     * listFiles returns for unreadable directories, are skipped. Entries that are neither files
     * nor directories are ignored.
     */
    private static void addFileList(File[] fileList, ZipOutputStream out) throws IOException
    {
        if (fileList == null) return;

        byte[] data = new byte[BUFFER_SIZE];

        for (File file : fileList)
        {
            if (file.isFile())
            {
                out.putNextEntry(new ZipEntry(file.getPath()));
                FileInputStream fi = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    int count;
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
                out.closeEntry();
            }
            else if (file.isDirectory()) {
                addFileList(file.listFiles(), out);
            }
        }
    }

    /**
     * Always creates or truncates zipPath, even for an empty list, so an empty archive is still
     * written. The stream is closed on both success and failure.
     */
    public static void packFolderAndFiles(String[] files, String zipPath) throws IOException {
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
        try {
            if (files.length > 0) {
                File[] toPack = new File[files.length];
                Arrays.stream(files).map(File::new).collect(Collectors.toList()).toArray(toPack);
                addFileList(toPack, zipOutputStream);
            }
        }
        finally {
            zipOutputStream.close();
        }
    }
}
