/*
 * Stand-in for the DVR's .TiVo file reader. The format's media and its encrypted chunks need a
 * cipher that no served package provides, so this reads only the container and its plaintext
 * metadata chunk: a 16-byte header ("TiVo", 2 bytes reserved, 2 flags, 2 reserved, 4 bytes mpeg
 * offset, 2 bytes chunk count, big-endian), then chunks of (4 chunk size, 4 data size, 2 id,
 * 2 type, data). Type 0 is plaintext XML; type 1 is encrypted and not read. The mak is not used.
 */
package com.torvatro.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class TiVoFile {
    private byte[] publicMetaData = null;

    /**
     * Throws IOException for a file that is no such container or has no plaintext chunk.
     */
    public TiVoFile(String path, String mak) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(path));
        try {
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (!new String(magic, "ISO-8859-1").equals("TiVo")) {
                throw new IOException("Not a .TiVo file: " + path);
            }
            in.skipBytes(10);
            int chunks = in.readUnsignedShort();
            for (int i = 0; i < chunks && publicMetaData == null; i++) {
                int chunkSize = in.readInt();
                int dataSize = in.readInt();
                in.readUnsignedShort();
                int type = in.readUnsignedShort();
                byte[] data = new byte[dataSize];
                in.readFully(data);
                in.skipBytes(chunkSize - 12 - dataSize);
                if (type == 0) {
                    publicMetaData = data;
                }
            }
        } finally {
            in.close();
        }
        if (publicMetaData == null) {
            throw new IOException("No plaintext meta data in: " + path);
        }
    }

    public byte[] getPublicMetaDataXML() {
        return publicMetaData;
    }

    public MetaData getMetaData() throws IOException {
        return new MetaData(publicMetaData);
    }
}
