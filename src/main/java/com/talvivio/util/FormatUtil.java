package com.talvivio.util;

/**
 * Holds charset names as strings, for APIs that take a charset name.
 */
public class FormatUtil {

	//UTF-8 is a multi-byte character encoding for Unicode that can represent every character 
	//in the Unicode character set, but is backward compatible with ASCII.
	public static final String CHARSET_UTF_8="utf-8";
	
}
