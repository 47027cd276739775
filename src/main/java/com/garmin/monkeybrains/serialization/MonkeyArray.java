/*
 * Wraps a list of MonkeyType children as an array. The list constructors convert each element
 * through MonkeyType.fromJava, while the byte constructor reads only the 5-byte header. serialize
 * writes just that header, so the children's own bytes are not part of its output, though
 * getNumBytes counts them.
 */
package com.garmin.monkeybrains.serialization;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MonkeyArray extends MonkeyType<List<MonkeyType<?>>> implements MonkeyContainer {

	private List<MonkeyType<?>> mList = new ArrayList<>();

	/**
	 * Only the byte constructor sets this, from the header count; an array built from a list keeps
	 * 0.
	 */
	private int mChildCount;

	public <T> MonkeyArray( List<T> list ) {

		this(list, true);
	}

	public <T> MonkeyArray( List<T> list, boolean downcast ) {

		super(MonkeyType.ARRAY);
		for ( T m : list ) {
			mList.add(MonkeyType.fromJava(m, downcast));
		}
	}

	public MonkeyArray( byte[] data ) throws UnsupportedEncodingException {

		super(data[0]);
		// Bytes 1 to 4 hold the big-endian count, e.g. 00 00 00 03 reads as 3; mList stays empty.
		ByteBuffer numChildren = ByteBuffer.wrap(data, 1, 4);
		mChildCount = numChildren.getInt();
	}

	@Override
	public int getNumBytes() {
		int count = 1 + 4; // 1 byte for type + 4 bytes for size.
		count += mList.stream().mapToInt(MonkeyType::getNumBytes).sum();
		return count;
	}

	@Override
	public byte[] serialize() {

		ByteBuffer bb = ByteBuffer.allocate(5);
		bb.put(MonkeyType.ARRAY);
		bb.putInt(mList.size());
		return bb.array();
	}

	@Override
	public List<MonkeyType<?>> toJava() {

		return mList;
	}

	public List<MonkeyType<?>> getValues() {
		return mList;
	}

	@Override
	public List<MonkeyType<?>> getChildren() {
		return mList;
	}

	@Override
	public int getChildCount() {
		return mChildCount;
	}
}
