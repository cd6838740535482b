/*
 * Holds one numbered piece of binary data and makes such pieces sort by that number, so a sorted
 * collection of them is in sequence order.
 */
package com.renvalor.heaphero.api.pojo;

public class Chunk implements Comparable<Chunk> {

    private final int sequenceNumber;
    private final byte[] data;

    public Chunk(int sequenceNumber, byte[] data) {
        this.sequenceNumber = sequenceNumber;
        this.data = data;
    }

    @Override
    public int compareTo(Chunk chunk) {
        // Orders ascending: chunk 3 compared with chunk 5 gives -2, so chunk 3 comes first.
        return this.sequenceNumber - chunk.sequenceNumber;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public byte[] getData() {
        return data;
    }

}
