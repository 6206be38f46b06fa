/*
 * Opens an MP4 once per setDataSource call and copies byte ranges out of it as lists of byte
 * arrays. Each getter takes its offsets and lengths either from a box found by path or from the
 * chunk-offset and sample-size tables of tracks chosen by handler type. It checks every range
 * against the stored file length with isWithinFile, then reads it through the IsoFile. The isoFile
 * and fileLength fields are the shared state, and closeFile runs in each getter's finally block,
 * so getters cannot share one open file.
 */
package com.alrivel.fnmp4parser.parser;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.alrivel.fnmp4parser.utils.ByteUtils;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads raw sample and chunk bytes from an MP4 opened with setDataSource; every getter returns
 * null until a file has been opened or when any read fails. Each getter closes the file after
 * reading, so a later read needs setDataSource again.
 */
public class FNMP4Parser {

    /**
     * Null before the first successful setDataSource and again after any getter has run; each
     * getter tests it first and returns null at once.
     */
    private IsoFile isoFile;

    /**
     * Length in bytes of the file most recently opened, used as the upper bound in isWithinFile;
     * closeFile leaves it unchanged.
     */
    private long fileLength;

    /**
     * True when [position, position + size) lies inside the file and size fits an int, which
     * callers need because they allocate byte[size]. Comparing size with fileLength - position
     * avoids forming the sum, so it cannot overflow. With fileLength 100 and position 90, size 10
     * passes and size 11 fails.
     */
    private boolean isWithinFile(long position, long size) {
        return position >= 0 && size >= 0 && size <= Integer.MAX_VALUE && position <= fileLength && size <= fileLength - position;
    }

    public ArrayList getBox(String boxName){
        return getBox(boxName, 0);
    }

    /**
     * Treats the box, from offset bytes in, as a table of 8-byte entries, each a big-endian chunk
     * offset and chunk size, and returns the chunks' bytes in entry order. If the path lookup
     * yields null, the NullPointerException is caught and null is returned.
     */
    public ArrayList getBox(String boxName, int offset){

        ArrayList data = null;

        if(isoFile == null){
            return null;
        }else{
            data = new ArrayList();
        }

        try {
            Box box = Path.getPath(isoFile, boxName);
            // offset may equal the box size, which gives an empty table and an empty list.
            if (!isWithinFile(box.getOffset(), box.getSize()) || offset < 0 || offset > box.getSize()) {
                throw new IOException("Box exceeds file bounds");
            }
            // Entry count is the bytes after offset divided by 8, with trailing bytes dropped: a
            // 44-byte box read from offset 8 gives 36 / 8 = 4 entries.
            long[] chunkOffsetArray = new long[((int)box.getSize() - offset)/8];
            long[] chunkSize = new long[((int)box.getSize() - offset)/8];

            // each 8-byte entry holds a 4-byte chunk offset followed by a 4-byte chunk size
            for(int i = 0, j = 1 ; i < ((int)box.getSize() - offset)/8; ++i,++j){
                byte[] startHex = new byte[4];
                byte[] endHex = new byte[4];
                // Entry i starts at box offset + offset + 8i.
                ByteBuffer startBuf = isoFile.getByteBuffer(box.getOffset()+offset+i*8, 4);
                startBuf.get(startHex, 0, 4);

                // j always equals i + 1, so (i + j) * 4 is 8i + 4, the second word of entry i; for
                // i = 2 that is 20.
                ByteBuffer endBuf = isoFile.getByteBuffer(box.getOffset()+offset+(i+j)*4, 4);
                endBuf.get(endHex, 0, 4);

                int startInt = ByteUtils.bytesToInt(startHex,0,4, ByteOrder.BIG_ENDIAN);
                int endInt = ByteUtils.bytesToInt(endHex,0,4, ByteOrder.BIG_ENDIAN);
                // The hex round trip gives back startInt unchanged; a value with the top bit set
                // makes Integer.valueOf throw, and the method returns null.
                chunkOffsetArray[i] = Long.parseLong((Integer.valueOf(Integer.toHexString(startInt) , 16)).toString());
                chunkSize[i] = Long.parseLong((Integer.valueOf(Integer.toHexString(endInt) , 16)).toString());
            }

            // Chunks are read only after the whole table is decoded, and each is bounds-checked
            // before its array is allocated; one bad entry throws and discards every chunk read so
            // far.
            for (int j = 0; j < chunkOffsetArray.length; j++) {
                if (!isWithinFile(chunkOffsetArray[j], chunkSize[j])) {
                    throw new IOException("Chunk exceeds file bounds");
                }
                byte[] nalByte = new byte[(int) chunkSize[j]];
                ByteBuffer mdatBuf = isoFile.getByteBuffer(chunkOffsetArray[j], chunkSize[j]);
                mdatBuf.get(nalByte, 0, (int) chunkSize[j]);
                data.add(nalByte);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            // Runs after the result is built; the arrays were filled by get, so they hold their
            // own bytes once the file is closed.
            closeFile();
        }

        return null;
    }

    public ArrayList getFromAudioEnd() {
        return getFromAudioEnd(0, 0, null);
    }

    /**
     * For each audio chunk, finds the first video chunk in table order with a larger offset and
     * reads from the audio offset plus from; a non-zero offset replaces the gap as the read
     * length. An audio chunk with no later video chunk adds nothing. With target set, only the
     * first audio chunk's read is checked, and if its text lacks target the scan stops and the
     * list is empty.
     */
    public ArrayList getFromAudioEnd(int from, int offset, String target){

        ArrayList data = null;

        if(isoFile == null){
            return null;
        }else{
            data = new ArrayList();
        }

        try {
            List trackBoxes = Path.getPaths(isoFile,"/moov/trak");
            TrackBox videoTrackBox = null;
            TrackBox audioTrackBox = null;
            // When several tracks share a handler type the later one wins; a missing video or
            // audio track leaves its variable null, the dereference below throws, and the method
            // returns null.
            for (int t = 0; t < trackBoxes.size(); t++) {
                if (((TrackBox) trackBoxes.get(t)).getMediaBox().getHandlerBox().getHandlerType().equals("vide"))
                    videoTrackBox = (TrackBox) trackBoxes.get(t);

                if (((TrackBox) trackBoxes.get(t)).getMediaBox().getHandlerBox().getHandlerType().equals("soun"))
                    audioTrackBox = (TrackBox) trackBoxes.get(t);
            }
            ChunkOffsetBox videoChunkOffsetBox = videoTrackBox.getSampleTableBox().getChunkOffsetBox();
            long[] videoChunkOffsets = videoChunkOffsetBox.getChunkOffsets();
            SampleSizeBox sampleSizeBox = videoTrackBox.getSampleTableBox().getSampleSizeBox();
            long[] videoSampleSizes = sampleSizeBox.getSampleSizes();

            ChunkOffsetBox audioChunkOffsetBox = audioTrackBox.getSampleTableBox().getChunkOffsetBox();
            long[] audioChunkOffsets = audioChunkOffsetBox.getChunkOffsets();
            SampleSizeBox audioSampleSizeBox = audioTrackBox.getSampleTableBox().getSampleSizeBox();
            long[] audioSampleSizes = audioSampleSizeBox.getSampleSizes();

            boolean isFind = true;

            // read from each audio chunk up to the first video chunk that follows it
            for (int i = 0; i < audioChunkOffsets.length; i++) {
                for (int j = 0; j < videoChunkOffsets.length; j++) {
                    if(videoChunkOffsets[j] > audioChunkOffsets[i]){
                        // An audio chunk at 1000 followed by a video chunk at 1500 reads 500 bytes
                        // when offset is 0 and 64 bytes when offset is 64; with from = 16 the read
                        // starts at 1016.
                        long metaLength = offset == 0 ? (videoChunkOffsets[j] - audioChunkOffsets[i]) : offset;
                        if (!isWithinFile(audioChunkOffsets[i] + from, metaLength)) {
                            throw new IOException("Chunk exceeds file bounds");
                        }
                        byte[] metaByte = new byte[(int) metaLength];
                        ByteBuffer metaBuf = isoFile.getByteBuffer(audioChunkOffsets[i]+from, metaByte.length);
                        metaBuf.get(metaByte, 0, metaByte.length);

                        if(i == 0 && target != null) {
                            // Decoded with the platform default charset, so target is matched
                            // against that decoding.
                            String str = new String(metaByte, 0, metaByte.length);

                            if(str.contains(target)){
                                data.add(metaByte);
                            }else{
                                isFind = false;
                            }
                        }else{
                            data.add(metaByte);
                        }
                        // Only the first later video chunk in table order counts for this audio
                        // chunk.
                        break;
                    }
                }

                // A failed check on the first chunk ends the scan before any later chunk is read.
                if(!isFind){
                    break;
                }
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            closeFile();
        }

        return null;
    }

    public ArrayList getFromAudioEnd(String target) {
        return getFromAudioEnd(0, 0, target);
    }

    /**
     * Collects each track whose handler type is text and returns one list per track, in track
     * order. Each list holds the bytes at every chunk offset, read with the sample size of the
     * same index as its length. No text tracks gives an empty outer list, and a sizes array
     * shorter than the offsets array throws and gives null.
     */
    public ArrayList getText(){
        ArrayList<TrackBox> textTracks = new ArrayList<TrackBox>();
        ArrayList<long[]> chunkOffsetArrayList = new ArrayList<long[]>();
        ArrayList<long[]> chunkSizeArrayList = new ArrayList<long[]>();
        ArrayList<ArrayList<byte[]>> textTrackData = new ArrayList<ArrayList<byte[]>>();

        if(isoFile == null){
            return null;
        }else{
            textTrackData = new ArrayList<ArrayList<byte[]>>();
        }

        try {
            List trackBoxes = Path.getPaths(isoFile,"/moov/trak");
            for(int i = 0; i < trackBoxes.size(); i++){
                if(((TrackBox) trackBoxes.get(i)).getMediaBox().getHandlerBox().getHandlerType().equals("text")){
                    textTracks.add(((TrackBox) trackBoxes.get(i)));
                }
            }

            for(int i = 0; i < textTracks.size(); i++){
                ChunkOffsetBox chunkOffsetBox = textTracks.get(i).getSampleTableBox().getChunkOffsetBox();
                SampleSizeBox sampleSizeBox = textTracks.get(i).getSampleTableBox().getSampleSizeBox();
                chunkOffsetArrayList.add(chunkOffsetBox.getChunkOffsets());
                chunkSizeArrayList.add(sampleSizeBox.getSampleSizes());
            }

            for(int i = 0; i < textTracks.size(); i++){
                ArrayList<byte[]> textData = new ArrayList<byte[]>();
                for(int j = 0; j < chunkOffsetArrayList.get(i).length; j++){
                    if (!isWithinFile(chunkOffsetArrayList.get(i)[j], chunkSizeArrayList.get(i)[j])) {
                        throw new IOException("Chunk exceeds file bounds");
                    }
                    byte[] textByte = new byte[(int)chunkSizeArrayList.get(i)[j]];
                    ByteBuffer mdatBuffer = isoFile.getByteBuffer(chunkOffsetArrayList.get(i)[j], chunkSizeArrayList.get(i)[j]);
                    mdatBuffer.get(textByte,0,(int)chunkSizeArrayList.get(i)[j]);
                    textData.add(textByte);
                }
                textTrackData.add(textData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeFile();
        }

        return textTrackData;

    }

    /**
     * Closes the open file once a getter has copied out its bytes.
     */
    private void closeFile() {
        // isoFile is not null here, since every caller returns before its try block when no file
        // is open.
        try {
            isoFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared even when close throws, so getters return null until setDataSource opens a file
        // again.
        isoFile = null;
    }

    /**
     * Opens the new file before replacing the current one, so a missing file or a failed open
     * leaves the earlier file and length in place. The previous file is closed only after the new
     * one and its length are stored.
     */
    public void setDataSource(File file){
        if(file != null && file.exists()){
            try {
                IsoFile opened = new IsoFile(file.getAbsolutePath());
                IsoFile previous = isoFile;
                isoFile = opened;
                fileLength = file.length();
                if (previous != null) {
                    previous.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
