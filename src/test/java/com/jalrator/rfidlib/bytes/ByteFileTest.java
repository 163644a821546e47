/*
 * Checks that ByteFile reads back, in order, every value it wrote, whether the bytes go to an
 * in-memory buffer, a file on disk or a pair of streams. The helper rw makes one sequence of
 * readWrite calls that serves both directions: on a writing ByteFile it stores the given values,
 * and on a reading one it returns what the file holds. So assertReadsBack just runs rw again on
 * the reader, compares the two result arrays entry by entry, and then checks the fields of the
 * nested Points.
 */
package com.jalrator.rfidlib.bytes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ByteFileTest {
    // An object that reads and writes itself through the file.
    static class Point implements IByteReadWrite {
        int x;
        String label;

        @Override
        public void OnReadWrite(ByteFile f) {
            x = f.readWrite(x);
            label = f.readWrite(label);
        }
    }

    // Writes one value of each type; when reading, the given values are ignored and the file's returned.
    private static Object[] rw(ByteFile f, Point p, Point q) {
        // Reading depends on repeating these calls in exactly this order, as assertReadsBack does
        // through rw; only the int taken back out of the ByteObject goes into the result array.
        Object[] r = {f.readWrite(true), f.readWrite((byte) -7), f.readWrite('Z'), f.readWrite((short) -1234),
                f.readWrite(123456789), f.readWrite(-9876543210L), f.readWrite(1.5f), f.readWrite(-2.25),
                f.readWrite("héllo"), f.readWrite(new byte[]{1, 2, 3}), f.readWrite((String) null),
                f.readWrite(new ByteObject("TX", 30)).getInt()};
        f.readWrite(p);
        // The second Point goes through a one-element list, so its OnReadWrite runs nested inside
        // the list on both sides.
        f.readWrite(List.of((IByteReadWrite) q));
        return r;
    }

    private static Point point(int x, String label) {
        Point p = new Point();
        p.x = x;
        p.label = label;
        return p;
    }

    private static void assertReadsBack(Object[] written, ByteFile in) {
        Point p = new Point(), q = new Point();
        Object[] read = rw(in, p, q);
        for (int i = 0; i < read.length; i++) {
            // Byte arrays are compared by content, because assertEquals on two arrays compares
            // their identities.
            if (written[i] instanceof byte[])
                assertArrayEquals((byte[]) written[i], (byte[]) read[i]);
            else
                assertEquals(written[i], read[i], "value " + i);
        }
        // The fresh, empty Points must now hold 5/"a" and 6/"b", the values written from point(5,
        // "a") and point(6, "b").
        assertEquals(5, p.x);
        assertEquals("a", p.label);
        assertEquals(6, q.x);
        assertEquals("b", q.label);
    }

    @Test
    void valuesRoundTripThroughByteBuffer() {
        ByteFile out = new ByteFile(null, 16, true);
        Object[] written = rw(out, point(5, "a"), point(6, "b"));
        assertReadsBack(written, new ByteFile(out.getWriteBuffer()));
    }

    @Test
    void valuesRoundTripThroughFile(@TempDir File dir) {
        String path = new File(dir, "values.bin").getPath();
        ByteFile out = new ByteFile(path, true);
        assertTrue(out.open());
        Object[] written = rw(out, point(5, "a"), point(6, "b"));
        out.close();
        ByteFile in = new ByteFile(path, false);
        assertTrue(in.open());
        assertReadsBack(written, in);
        in.close();
    }

    @Test
    void valuesRoundTripThroughStreamPairDeliveringOneByteAtATime() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Object[] written = rw(new ByteFile(null, os, true), point(5, "a"), point(6, "b"));
        // Like a socket, the input stream may return fewer bytes than asked for.
        FilterInputStream is = new FilterInputStream(new ByteArrayInputStream(os.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at one byte means a single stream read never fills a value, so
                // the round trip only passes if ByteFile keeps reading until it has every byte it
                // asked for.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertReadsBack(written, new ByteFile(is, null, false));
    }
}
