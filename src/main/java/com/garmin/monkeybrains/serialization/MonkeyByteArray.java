/*
 * Holds raw bytes whose wire form is the type byte, a big-endian 4-byte count and then the bytes
 * themselves, so getNumBytes (5 + size) equals the buffer length serialize allocates.
 */
package com.garmin.monkeybrains.serialization;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MonkeyByteArray extends MonkeyType<List<Byte>> {

	private List<Byte> mList = new ArrayList<>();

	public MonkeyByteArray( List<Byte> list ) {

		super(MonkeyType.BYTEARRAY);

		for ( Byte b : list ) {
			mList.add(b);
		}
	}

	public MonkeyByteArray( byte[] data ) throws UnsupportedEncodingException {

		super(data[0]);
		ByteBuffer numChildren = ByteBuffer.wrap(data, 1, 4);
		int childCount = numChildren.getInt();

		int index = 5;
		int currentChild = 0;
		// Stops at the header count or the end of data, whichever comes first; e.g. 14 00 00 00 03
		// AA BB yields only [AA, BB].
		while ( ( index < data.length ) && ( currentChild < childCount ) ) {
			// Read the raw bytes
			mList.add(data[index++]);
			currentChild++;
		}
	}

	@Override
	public int getNumBytes() {
		int count = 1 + 4; // 1 byte for type + 4 bytes for size.
		count += mList.size();

		return count;
	}

	@Override
	public byte[] serialize() {

		ByteBuffer bb = ByteBuffer.allocate(5 + mList.size());
		bb.put(MonkeyType.BYTEARRAY);
		bb.putInt(mList.size());
		for ( byte b : mList ) {
			bb.put(b);
		}
		return bb.array();
	}

	@Override
	public List<Byte> toJava() {

		return mList;
	}

	public List<Byte> getValues() {
		return mList;
	}

}
