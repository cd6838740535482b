/*
 * Streams the file record by record: the header and every non-heap record are copied unchanged,
 * while heap dump records are rewritten in memory. The sub-record walkers size every field from
 * idSize, which is read from the header first. The element type code decides the width of a value.
 * Each record length is rewritten because the conversion changes the body size.
 */
package com.renvalor.heaphero.parser.hprofconverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Converts an Android heap dump into a standard HPROF heap dump: args[0] is the Android dump,
 * args[1] the file to write. Inside the heap dump records, Android's own sub-records are turned
 * into standard ones: its extra GC root kinds become "unknown" roots, primitive arrays dumped
 * without their data become zero-filled arrays, and heap info records are dropped.
 */
public class HprofConv {

	private static final int HEAP_DUMP = 0x0C;
	private static final int HEAP_DUMP_SEGMENT = 0x1C;
	private static final int ROOT_UNKNOWN = 0xFF;
	private static final int PRIMITIVE_ARRAY_DUMP = 0x23;
	private static final int PRIMITIVE_ARRAY_NODATA = 0xC3;
	private static final int HEAP_DUMP_INFO = 0xFE;

	/**
	 * Set from the header before any record is read; every sub-record size below depends on it.
	 */
	private int idSize;

	public static void main(String[] args) throws IOException {
		// Missing arguments throw ArrayIndexOutOfBoundsException before any file is opened.
		new HprofConv().convert(args[0], args[1]);
	}

	private void convert(String in, String out) throws IOException {
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(in)));
				DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(out)))) {
			StringBuilder header = new StringBuilder();
			// The header begins with a zero-terminated format name, copied as read; its
			// terminating zero is written next.
			for (int b = input.readUnsignedByte(); b != 0; b = input.readUnsignedByte()) {
				header.append((char) b);
			}
			output.writeBytes(header.toString());
			output.writeByte(0);
			// The identifier size is kept, so ids keep their width and can be copied as raw bytes.
			idSize = input.readInt();
			output.writeInt(idSize);
			// The 8-byte header timestamp is copied unchanged.
			output.writeLong(input.readLong());
			while (true) {
				int tag;
				// End of file is accepted only at a record boundary; an EOF inside a record's
				// time, length or body propagates as an error.
				try {
					tag = input.readUnsignedByte();
				} catch (EOFException end) {
					break;
				}
				int time = input.readInt();
				// The whole record body is buffered in memory, its length taken from the 4-byte
				// field.
				byte[] body = new byte[input.readInt()];
				input.readFully(body);
				// Only heap dump and heap dump segment records are rewritten; every other record
				// is copied byte for byte.
				if (tag == HEAP_DUMP || tag == HEAP_DUMP_SEGMENT) {
					body = convertHeapDump(body);
				}
				output.writeByte(tag);
				output.writeInt(time);
				// The length is taken from the converted body, because dropped info records and
				// filled arrays change its size.
				output.writeInt(body.length);
				output.write(body);
			}
		}
	}

	/**
	 * Each case must consume exactly its own sub-record; otherwise the next tag would be read from
	 * the middle of data.
	 */
	private byte[] convertHeapDump(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(body.length);
		DataOutputStream out = new DataOutputStream(bytes);
		// For a ByteArrayInputStream, available() is the number of bytes left, so the loop ends
		// exactly at the end of the body.
		while (in.available() > 0) {
			int tag = in.readUnsignedByte();
			switch (tag) {
			case 0x89: // interned string
			case 0x8A: // finalizing
			case 0x8B: // debugger
			case 0x8C: // reference cleanup
			case 0x8D: // VM internal
			case 0x90: // unreachable
				// These roots carry just an object id, so swapping the tag gives a valid unknown
				// root.
				out.writeByte(ROOT_UNKNOWN);
				copy(in, out, idSize);
				break;
			case 0x8E: // JNI monitor: id, thread serial, stack depth
				out.writeByte(ROOT_UNKNOWN);
				copy(in, out, idSize);
				// Only the id is kept, since an unknown root has nothing else; the next 8 bytes
				// are dropped.
				in.skipBytes(8);
				break;
			case HEAP_DUMP_INFO: // heap id, heap name id
				// Nothing is written, so each such sub-record shortens the body by 1 + 4 + idSize
				// bytes, for example 9 with 4-byte ids.
				in.skipBytes(4 + idSize);
				break;
			// The layout matches a primitive array dump up to the type byte, but no elements
			// follow; for example length 10 of type 10 writes 40 zero bytes.
			case PRIMITIVE_ARRAY_NODATA: {
				byte[] id = new byte[idSize];
				in.readFully(id);
				int serial = in.readInt();
				int length = in.readInt();
				int type = in.readUnsignedByte();
				out.writeByte(PRIMITIVE_ARRAY_DUMP);
				out.write(id);
				out.writeInt(serial);
				out.writeInt(length);
				out.writeByte(type);
				out.write(new byte[length * typeSize(type)]);
				break;
			}
			default:
				// Any other tag keeps its standard layout; an unknown one makes copyStandard
				// throw.
				out.writeByte(tag);
				copyStandard(tag, in, out);
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Copies the body of a standard heap dump sub-record.
	 */
	private void copyStandard(int tag, DataInputStream in, DataOutputStream out) throws IOException {
		switch (tag) {
		case ROOT_UNKNOWN:
		case 0x05: // sticky class
		case 0x07: // monitor used
			copy(in, out, idSize);
			break;
		case 0x01: // JNI global
			// Two identifiers.
			copy(in, out, 2 * idSize);
			break;
		case 0x02: // JNI local
		case 0x03: // Java frame
		case 0x08: // thread object
			// An identifier followed by two 4-byte values.
			copy(in, out, idSize + 8);
			break;
		case 0x04: // native stack
		case 0x06: // thread block
			// An identifier followed by one 4-byte value.
			copy(in, out, idSize + 4);
			break;
		case 0x20: // class dump
			copyClassDump(in, out);
			break;
		case 0x21: { // instance dump
			// Two identifiers around a 4-byte value, then a byte count; the field bytes are copied
			// raw, since decoding them would need the class.
			copy(in, out, idSize + 4 + idSize);
			int length = in.readInt();
			out.writeInt(length);
			copy(in, out, length);
			break;
		}
		case 0x22: { // object array dump
			// The class id and elements are copied as length + 1 identifiers: 3 elements with
			// 8-byte ids copy 32 bytes.
			copy(in, out, idSize + 4);
			int length = in.readInt();
			out.writeInt(length);
			copy(in, out, idSize + length * idSize);
			break;
		}
		case PRIMITIVE_ARRAY_DUMP: {
			// The count and type give the data size: 5 elements of type 11 copy 40 bytes.
			copy(in, out, idSize + 4);
			int length = in.readInt();
			int type = in.readUnsignedByte();
			out.writeInt(length);
			out.writeByte(type);
			copy(in, out, length * typeSize(type));
			break;
		}
		default:
			// An unknown tag stops the whole conversion, because its length cannot be known and
			// the walk cannot resume.
			throw new IOException("Unknown heap dump sub-record 0x" + Integer.toHexString(tag));
		}
	}

	private void copyClassDump(DataInputStream in, DataOutputStream out) throws IOException {
		// A fixed part of seven identifiers and two 4-byte values comes before the constant pool.
		copy(in, out, 7 * idSize + 8);
		int constants = in.readUnsignedShort();
		out.writeShort(constants);
		// Each constant is a 2-byte index, a type byte and a value whose width typeSize gives.
		for (int i = 0; i < constants; i++) {
			copy(in, out, 2);
			int type = in.readUnsignedByte();
			out.writeByte(type);
			copy(in, out, typeSize(type));
		}
		int statics = in.readUnsignedShort();
		out.writeShort(statics);
		// Each static is a name id, a type byte and a value.
		for (int i = 0; i < statics; i++) {
			copy(in, out, idSize);
			int type = in.readUnsignedByte();
			out.writeByte(type);
			copy(in, out, typeSize(type));
		}
		int fields = in.readUnsignedShort();
		out.writeShort(fields);
		// Instance fields carry no value, only a name id and a type byte: 3 fields with 4-byte ids
		// copy 15 bytes.
		copy(in, out, fields * (idSize + 1));
	}

	/**
	 * Object references take idSize bytes; every other type has a fixed width.
	 */
	private int typeSize(int type) throws IOException {
		switch (type) {
		case 2: // object
			return idSize;
		case 4: // boolean
		case 8: // byte
			return 1;
		case 5: // char
		case 9: // short
			return 2;
		case 6: // float
		case 10: // int
			return 4;
		case 7: // double
		case 11: // long
			return 8;
		default:
			// An unknown code throws, which stops the conversion.
			throw new IOException("Unknown basic type " + type);
		}
	}

	/**
	 * Reads exactly n bytes or throws EOFException, then writes them; n of 0 copies nothing.
	 */
	private static void copy(DataInputStream in, DataOutputStream out, int n) throws IOException {
		// A new buffer is made for each call, so a whole instance or array body is held in memory
		// at once.
		byte[] buffer = new byte[n];
		in.readFully(buffer);
		out.write(buffer);
	}
}
