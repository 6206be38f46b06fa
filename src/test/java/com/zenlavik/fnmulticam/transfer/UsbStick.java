/*
 * Keeps a stick's file tree in memory as Entry nodes. A folder is an Entry with null data and a
 * file is one with a byte array. Each node links to its parent and keeps its children in insertion
 * order. Creating, moving and deleting update both links together, so getAbsolutePath and list
 * always agree with the tree. Reads and writes copy straight into and out of a file's array, and
 * the volume figures are fixed: 1 GiB capacity, nothing occupied, all of it free.
 */
package com.zenlavik.fnmulticam.transfer;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/** A USB stick's file system kept in memory, for the tests: libaums' FileSystem and UsbFile, as its FAT32 driver gives them. */
public class UsbStick implements FileSystem {
    /**
     * The root has no parent, an empty name and null data, so it counts as a folder and its path
     * is "/".
     */
    public final Entry root = new Entry(null, "", null, 0);

    public UsbFile getRootDirectory() {
        return root;
    }

    public String getVolumeLabel() {
        return "STICK";
    }

    public long getCapacity() {
        // 1 << 30 is 1,073,741,824 bytes; it is computed as an int and widened to long, which fits
        // because it is below 2^31.
        return 1 << 30;
    }

    public long getOccupiedSpace() {
        return 0;
    }

    public long getFreeSpace() {
        return getCapacity();
    }

    public int getChunkSize() {
        return 4096;
    }

    public int getType() {
        return 0;
    }

    /** A folder (data null) or a file. */
    public static class Entry implements UsbFile {
        /**
         * Kept in insertion order, which is the order list and listFiles return.
         */
        public final ArrayList<Entry> children = new ArrayList<>();
        private Entry parent;
        private String name;
        private byte[] data;
        private final long time;

        /**
         * The constructor adds the new entry to its parent's children, so an entry is detached
         * only by moveTo or delete.
         */
        Entry(Entry parent, String name, byte[] data, long time) {
            this.parent = parent;
            this.name = name;
            this.data = data;
            this.time = time;
            if (parent != null) {
                parent.children.add(this);
            }
        }

        public Entry add(String name, byte[] data, long time) {
            return new Entry(this, name, data, time);
        }

        /**
         * Only a direct child whose name matches exactly is found; a path containing slashes
         * matches nothing and gives null.
         */
        public UsbFile search(String path) {
            for (Entry child : children) {
                if (child.name.equals(path)) {
                    return child;
                }
            }
            return null;
        }

        public boolean isDirectory() {
            return data == null;
        }

        public String getName() {
            return name;
        }

        public String getAbsolutePath() {
            // Built by recursion up to the root, for example "/" from the root, plus "DCIM/" for
            // the folder (folders end in a slash), plus "SHOT.JPG" for the file gives
            // "/DCIM/SHOT.JPG".
            return parent == null ? "/" : parent.getAbsolutePath() + name + (isDirectory() ? "/" : "");
        }

        public void setName(String name) {
            this.name = name;
        }

        public long createdAt() {
            return time;
        }

        public long lastModified() {
            return time;
        }

        public long lastAccessed() {
            return time;
        }

        public UsbFile getParent() {
            return parent;
        }

        public String[] list() {
            String[] names = new String[children.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = children.get(i).name;
            }
            return names;
        }

        public UsbFile[] listFiles() throws IOException {
            if (!isDirectory()) {
                throw new IOException("not a folder");
            }
            return children.toArray(new UsbFile[0]);
        }

        public long getLength() {
            // A folder has no data, so its length is 0.
            return data == null ? 0 : data.length;
        }

        public void setLength(long length) {
            // Arrays.copyOf pads with zeros when the file grows and cuts it when it shrinks; the
            // long length is narrowed to int first.
            data = Arrays.copyOf(data, (int) length);
        }

        public void read(long offset, ByteBuffer destination) {
            // Fills all of destination's remaining space from offset onward; if the file has fewer
            // bytes past offset, ByteBuffer.put throws IndexOutOfBoundsException.
            destination.put(data, (int) offset, destination.remaining());
        }

        public void write(long offset, ByteBuffer source) {
            // A write past the end grows the array first: a 100-byte write at offset 50 into a
            // 120-byte file grows it to 150 bytes.
            if (offset + source.remaining() > data.length) {
                setLength(offset + source.remaining());
            }
            source.get(data, (int) offset, source.remaining());
        }

        public void flush() {
        }

        public void close() {
        }

        public UsbFile createDirectory(String name) {
            return add(name, null, 0);
        }

        public UsbFile createFile(String name) {
            return add(name, new byte[0], 0);
        }

        public void moveTo(UsbFile destination) {
            // The entry leaves the old parent's list and goes to the end of the destination's,
            // which must be an Entry.
            parent.children.remove(this);
            parent = (Entry) destination;
            parent.children.add(this);
        }

        public void delete() throws IOException {
            // isRoot is tested first, so parent is never null at the remove; an entry already gone
            // from its parent fails the remove and also throws.
            if (isRoot() || !parent.children.remove(this)) {
                throw new IOException("cannot delete " + name);
            }
        }

        public boolean isRoot() {
            return parent == null;
        }
    }
}
