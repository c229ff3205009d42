/*
 * Unchecked exception that hands a numeric error code back; the code is reachable both as a field
 * and through getCode.
 */
package com.g5e;

/**
 * Unchecked error carrying a native error code (5 "not ready yet, poll again", 17, 24 "not found",
 * 27, 29, 31 "not supported"). The engine reads the code when the call it made throws.
 */
public class KDNativeError extends RuntimeException
{
	public final int m_Code;

	public KDNativeError(int code)
	{
		super("native error " + code);
		m_Code = code;
	}

	public int getCode()
	{
		return m_Code;
	}
}
