package com.garmin.monkeybrains.serialization;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/* Monkey Brain Serializable Message Format
 * Each object is a single byte header with optional additional bytes appended afterwards.
 * Unless stated otherwise values are ordered big endian.
 */
public abstract class MonkeyType<T> {
	public static final byte NULL      =  0;		// Single Byte Header == 0x00
	public static final byte INT       =  1;		// Single Byte Header == 0x01
	public static final byte FLOAT     =  2;		// Single Byte Header == 0x02
	public static final byte STRING    =  3;		// Single Byte Header == 0x03
	public static final byte ARRAY     =	5;		// Single Byte Header = 0x05, Additional 4 bytes are the size of the array, followed by individual serialized objects
	public static final byte BOOLEAN   =  9;		// Single Byte Header == 0x09
	public static final byte HASH      = 11;		// Single Byte Header == 0x0B
	public static final byte LONG      = 14;		// Single Byte Header == 0x0E
	public static final byte DOUBLE    = 15;		// Single Byte Header == 0x0F
	public static final byte CHAR	   = 19;		// Single Byte Header == 0x13
	public static final byte BYTEARRAY = 20;		// Single Byte Header == 0x14, Additional 4 bytes are the size of the array, followed by raw bytes



	public byte mType;

	/**
	 * Deserializes the byte array into the appropriate MonkeyType.
	 * @param data - The data used to deserialize.
	 */
	public static MonkeyType<?> deserialize( byte[] data ) throws UnsupportedEncodingException {

		// An empty array throws here.
		switch ( data[0] ) {
			case NULL    : return new MonkeyNull();
			case INT     : return new MonkeyInt(data);
			case HASH    : return new MonkeyHash(data);
			case BOOLEAN : return new MonkeyBool(data);
			case FLOAT   : return new MonkeyFloat(data);
			case ARRAY   : return new MonkeyArray(data);
			case STRING  : return new MonkeyString(data);
			case LONG    : return new MonkeyLong(data);
			case DOUBLE  : return new MonkeyDouble(data);
			case BYTEARRAY : return new MonkeyByteArray(data);
			case CHAR    : return new MonkeyChar(data);
		}

		// An unknown header byte gives null, not MonkeyNull.
		return null;
	}

	/**
	 * Converts a native java type to a MonkeyType. Should only be used for basic types which include Integer,
	 * Long, Float, Double, String, Array, List, Hash, and Boolean.
	 *
	 * Long and Double values are downcast where possible; use the fromJava method
	 * that allows the caller to choose whether to downcast or not.
	 *
	 * @param data The java data structure to convert.
	 * @return A new instance of the converted data structure, else MonkeyNull if nothing converts.
	 */
	public static <T> MonkeyType<?> fromJava( T data ) {
		return fromJava(data, true);
	}

	/**
	 *
	 * Converts a native java type to a MonkeyType. Should only be used for basic types which include Integer,
	 * Long, Float, Double, String, Array, List, Hash, and Boolean.
	 *
	 * @param data The java data structure to convert.
	 * @param downcast If true, Long and Double types will be converted to Integer and Float, respectively, if the value fits.
	 * @return A new instance of the converted data structure, else MonkeyNull if nothing converts.
	 */
	public static <T> MonkeyType<?> fromJava( T data, boolean downcast ) {

		if ( data == null ) {
			return new MonkeyNull(null);
		} else if ( data instanceof MonkeyType ) {
			// An existing MonkeyType is returned as is, not copied or re-converted.
			return (MonkeyType<?>)data;
		} else if ( data instanceof Integer ) {
			return new MonkeyInt((Integer) data);
		} else if ( data instanceof Long ) {
			long longVal = ( (Number)data ).longValue();
			// Only values in int range downcast, e.g. 5L becomes MonkeyInt, 3000000000L stays
			// MonkeyLong.
			if ( downcast && ( longVal <= Integer.MAX_VALUE ) && ( longVal >= Integer.MIN_VALUE ) ) {
				return new MonkeyInt(((Number) data).intValue());
			} else {
				return new MonkeyLong((Long) data);
			}
		} else if ( data instanceof Float ) {
			return new MonkeyFloat((Float) data);
		} else if ( data instanceof Double ) {
			float floatValue = ( (Number)data ).floatValue();
			// Absolute tolerance: 0.1 differs from 0.1f by about 1.5e-9 and becomes MonkeyFloat.
			// 123456789.0 rounds to 123456792f and stays MonkeyDouble. NaN always stays
			// MonkeyDouble because the comparison is false.
			if ( downcast && ( Math.abs( floatValue - ( (Number)data ).doubleValue() ) < 0.00001 ) ) {
				return new MonkeyFloat(floatValue);
			} else {
				return new MonkeyDouble((Double) data);
			}
		} else if ( data instanceof String ) {
			return new MonkeyString((String) data);
		} else if ( data instanceof Character ) {
            // Stored as the char's numeric code.
            return new MonkeyChar( Integer.valueOf(((Character) data).charValue()) );
		} else if ( data instanceof List ) {
			//check if list of bytes
			if ( ! ( (List<?>) data ).isEmpty() ) {
				boolean isByteArray = true;
				for ( Object o : ( (List<?>) data ) ) {
	    			if ( ! ( ( o instanceof Byte ) && ( o != null ) ) ) {
	    				isByteArray = false;
	    				break;
	    			}
	    		}

				if ( isByteArray ) {
					return new MonkeyByteArray( (List<Byte>)data );
				}
			}
			return new MonkeyArray((List<?>) data, downcast);
		} else if ( data instanceof Boolean ) {
			return new MonkeyBool((Boolean) data);
		} else if ( data instanceof Map ) {
			return new MonkeyHash((Map<Object, Object>) data, downcast);
		} else if ( data instanceof byte[] ) {
			// Boxed so primitive arrays share the List<Byte> path.
			List<Byte> d = new ArrayList<Byte>(); 
			for ( byte b : (byte[])data ) {
				d.add( Byte.valueOf( b ) );
			}
			return new MonkeyByteArray( d );
		}

		// Unsupported types are silently mapped to MonkeyNull.
		return new MonkeyNull(null);
	}

	public MonkeyType( byte type ) {
		mType = type;
	}

	public abstract int getNumBytes();

	public abstract byte[] serialize();

	public abstract T toJava();

    @Override
	public boolean equals( Object obj ) {
		// Equality rests on the toJava values; mType is not compared, so MonkeyInt 5 and
		// MonkeyLong 5 differ only because Integer and Long never compare equal.
		if ( !( obj instanceof MonkeyType ) ) {
			return false;
		}
		else if ( obj instanceof MonkeyNull ) {
			// MonkeyNull is checked before toJava is called on the other object.
			return ( this instanceof MonkeyNull );
		}

		else {
			return toJava().equals( ( (MonkeyType<?>) obj ).toJava() );
		}
	}

    @Override
	public int hashCode() {
		// Kept consistent with equals by hashing the same toJava value.
		return toJava().hashCode();
	}
}
