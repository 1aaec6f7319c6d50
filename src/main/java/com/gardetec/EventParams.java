/*
 * Fixed 32-slot bag of boxed values passed to native code; each setter boxes a primitive into a
 * slot and each getter casts it back.
 */
package com.gardetec;

public class EventParams {
	private Object[] params = null;
	
	public EventParams(){
		params = new Object[32];
	}
	
	public void setLong( int index, long param) {
		params[index] = Long.valueOf(param);
	}
	
	public void setInt( int index, int param) {
		params[index] = Integer.valueOf(param);
	}
	
	public void setByte( int index, byte param) {
		params[index] = Byte.valueOf(param);
	}
	
	public void setString( int index, String param) {
		params[index] = param;
	}
	
	public String getString(int index) {
		return (String)params[index];
	}
	
	public long getLong(int index) {
		// Unboxing throws NullPointerException if the slot was never set, and ClassCastException
		// if it holds another type.
		return (Long)params[index];
	}
	
	public int getInt(int index) {
		return (Integer)params[index];
	}
	
	public byte getByte(int index) {
		return (Byte)params[index];
	}
	
	public void setFloat( int index, float param) {
		params[index] = Float.valueOf(param);
	}
	
	public float getFloat(int index) {
		return (Float)params[index];
	}
}
