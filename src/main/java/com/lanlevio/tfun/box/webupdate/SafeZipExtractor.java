/*
 * Unpacks a ZIP archive into a destination directory while holding it to limits: an entry count, a
 * total uncompressed size summed over all files, and paths that must stay inside the directory
 * both as written and after canonical resolution. Entries are streamed one at a time through a
 * single 64 KiB buffer, and the first violation aborts the whole extraction. I/O and runtime
 * failures surface as WebUpdateException coded INVALID_ZIP, except when the destination can't be
 * created; files written before a failure remain in the directory.
 */
package com.lanlevio.tfun.box.webupdate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class SafeZipExtractor {
    private final int maxEntries;
    private final long maxUncompressedBytes;

    SafeZipExtractor() {
        this(WebUpdateLimits.MAX_ZIP_ENTRIES, WebUpdateLimits.MAX_UNCOMPRESSED_BYTES);
    }

    SafeZipExtractor(int maxEntries, long maxUncompressedBytes) {
        this.maxEntries = maxEntries;
        this.maxUncompressedBytes = maxUncompressedBytes;
    }

    void extract(File zipFile, File destDir) throws WebUpdateException {
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new WebUpdateException("INSTALL_FAILED", "无法创建 Web 更新临时目录");
        }
        final String canonicalDestination;
        final Set<String> seen = new HashSet<>();
        try {
            // The trailing separator keeps a sibling such as /data/web-old from passing the prefix
            // check for /data/web.
            canonicalDestination = destDir.getCanonicalPath() + File.separator;
            try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
                ZipEntry entry;
                byte[] buffer = new byte[64 * 1024];
                long totalBytes = 0L;
                int entryCount = 0;
                while ((entry = input.getNextEntry()) != null) {
                    entryCount++;
                    if (entryCount > maxEntries) throw new WebUpdateException("INVALID_ZIP", "ZIP 条目数量超过限制");
                    // Backslashes become slashes and leading "./" is stripped, so a bare "./"
                    // directory entry becomes empty and is skipped.
                    String name = entry.getName().replace('\\', '/');
                    while (name.startsWith("./")) name = name.substring(2);
                    if (name.isEmpty() && entry.isDirectory()) {
                        input.closeEntry();
                        continue;
                    }
                    // Textual checks reject NUL, absolute paths, drive-letter names such as C:x
                    // and any ".." segment before the canonical check below.
                    if (name.isEmpty() || name.indexOf('\0') >= 0 || name.startsWith("/") || name.matches("^[A-Za-z]:.*") || containsParentSegment(name)) {
                        throw new WebUpdateException("INVALID_ZIP", "ZIP 包含非法路径");
                    }
                    File outFile = new File(destDir, name);
                    String canonicalOutput = outFile.getCanonicalPath();
                    if (!canonicalOutput.startsWith(canonicalDestination)) {
                        throw new WebUpdateException("INVALID_ZIP", "ZIP 路径越界");
                    }
                    // Duplicates are compared after canonical resolution, so "a/b" and "a\b" count
                    // as the same target.
                    if (!seen.add(canonicalOutput)) {
                        throw new WebUpdateException("INVALID_ZIP", "ZIP 包含重复路径");
                    }

                    if (entry.isDirectory()) {
                        if (!outFile.exists() && !outFile.mkdirs()) throw new IOException("无法创建目录：" + name);
                        input.closeEntry();
                        continue;
                    }

                    File parent = outFile.getParentFile();
                    if (parent == null || !parent.exists() && !parent.mkdirs()) throw new IOException("无法创建父目录：" + name);
                    try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outFile))) {
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            // The byte budget is shared by all entries: with a 100 MB limit, two
                            // 60 MB files fail partway through the second.
                            totalBytes += count;
                            if (totalBytes > maxUncompressedBytes) {
                                throw new WebUpdateException("INVALID_ZIP", "ZIP 解压体积超过限制");
                            }
                            output.write(buffer, 0, count);
                        }
                    }
                    input.closeEntry();
                }
            }
        } catch (WebUpdateException error) {
            throw error;
        } catch (IOException | RuntimeException error) {
            throw new WebUpdateException("INVALID_ZIP", "ZIP 解压失败", error);
        }
    }

    private static boolean containsParentSegment(String name) {
        String[] parts = name.split("/");
        for (String part : parts) if ("..".equals(part)) return true;
        return false;
    }
}
