package com.talvetro.hiledou.bspatch;

import org.apache.tools.bzip2.CBZip2InputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Applies a bsdiff-4 patch ("BSDIFF40" header, bzip2 control, diff and extra blocks).
 */
public class BSpatch {

    /**
     * Writes newFile = oldFile + patchFile. Returns 0 on success, 1 on failure.
     */
    public static int applyPatch(String oldFile, String newFile, String patchFile) {
        try {
            byte[] old = readFile(oldFile);
            byte[] patch = readFile(patchFile);
            if (patch.length < 32 || !new String(patch, 0, 8, "US-ASCII").equals("BSDIFF40")) {
                return 1;
            }
            long ctrlLen = offtin(patch, 8);
            long diffLen = offtin(patch, 16);
            long newSize = offtin(patch, 24);
            if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || 32 + ctrlLen + diffLen > patch.length) {
                return 1;
            }
            DataInputStream ctrl = block(patch, 32, (int) ctrlLen);
            DataInputStream diff = block(patch, 32 + (int) ctrlLen, (int) diffLen);
            DataInputStream extra = block(patch, 32 + (int) (ctrlLen + diffLen),
                    patch.length - 32 - (int) (ctrlLen + diffLen));

            byte[] out = new byte[(int) newSize];
            byte[] c = new byte[24];
            int newPos = 0;
            long oldPos = 0;
            while (newPos < newSize) {
                ctrl.readFully(c);
                long add = offtin(c, 0), copy = offtin(c, 8), seek = offtin(c, 16);
                if (add < 0 || copy < 0 || newPos + add + copy > newSize) {
                    return 1;
                }
                diff.readFully(out, newPos, (int) add);
                for (int i = 0; i < add; i++) {
                    long o = oldPos + i;
                    if (o >= 0 && o < old.length) {
                        out[newPos + i] += old[(int) o];
                    }
                }
                newPos += add;
                oldPos += add;
                extra.readFully(out, newPos, (int) copy);
                newPos += copy;
                oldPos += seek;
            }
            FileOutputStream fos = new FileOutputStream(newFile);
            try {
                fos.write(out);
            } finally {
                fos.close();
            }
            return 0;
        } catch (IOException e) {
            return 1;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /** bsdiff's 8-byte little-endian sign-magnitude integer */
    private static long offtin(byte[] buf, int off) {
        long y = buf[off + 7] & 0x7F;
        for (int i = 6; i >= 0; i--) {
            y = (y << 8) | (buf[off + i] & 0xFF);
        }
        return (buf[off + 7] & 0x80) != 0 ? -y : y;
    }

    /** A bzip2 block; the "BZ" magic is skipped, as CBZip2InputStream expects. */
    private static DataInputStream block(byte[] patch, int off, int len) throws IOException {
        InputStream in = new ByteArrayInputStream(patch, off, len);
        if (in.read() != 'B' || in.read() != 'Z') {
            throw new IOException("bad bzip2 block");
        }
        return new DataInputStream(new CBZip2InputStream(in));
    }

    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }
}
