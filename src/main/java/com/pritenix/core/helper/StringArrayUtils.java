/*
 * Joins arrays into separator-delimited strings and splits such strings back, with variants for
 * Integer elements and for strings wrapped in a separator at both ends.
 */
package com.pritenix.core.helper;

public class StringArrayUtils {
	/**
	 * The separator goes only between elements, so {1,2,3} with "," gives "1,2,3". An empty array
	 * gives "", and a null element appears as "null" through string concatenation.
	 */
	public static String join(Integer[] str, String seperator) {
		String ret = "";
		for (int i = 0; i < str.length; i++) {
			
			ret += str[i];
			
			if(i < (str.length-1)) {
				ret += seperator;
			}
		}
		return ret;
	}
	
	public static String join(String[] str, String seperator) {
		String ret = "";
		
		for (int i = 0; i < str.length; i++) {
			
			ret += str[i];
			
			if(i < (str.length-1)) {
				ret += seperator;
			}
		}
		return ret;
	}
	
	public static String joinWrapped(String[] str, String seperator, Boolean wrap) {

		// With wrap true, {a,b} and "," gives ",a,b,". split below reverses this by stripping one
		// separator from each end before splitting.
		return (!wrap) ? join(str, seperator) : seperator + join(str, seperator) + seperator;
	}
	
	
	/**
	 * String.split treats the separator as a regular expression and drops trailing empty pieces.
	 */
	public static String[] split(String str, String seperator) {
		return stripSuffix(stripPrefix(str, seperator), seperator)
				.split(seperator);
	}
	
	/**
	 * An empty input yields one empty piece, which Integer.valueOf rejects with a
	 * NumberFormatException, as it does any non-numeric piece.
	 */
	public static Integer[] splitToIntegers(String str, String seperator) {
		String[] res = str.split(seperator);
		Integer[] realRes = new Integer[res.length];
		
		for(int i=0; i < realRes.length; i++) {
			realRes[i] = Integer.valueOf(res[i]);
		}
	    
		return realRes;
	}

	private static String stripPrefix(String str, String prefix) {
		return str.startsWith(prefix) ? str.substring(prefix.length()) : str;
	}

	private static String stripSuffix(String str, String suffix) {
		return str.endsWith(suffix) ? str.substring(0,
				str.length() - suffix.length()) : str;
	}
	
	public static String sepUnderscore = "__,__";
	public static String sepDash = "--/--";
	public static String sepComma = ",";
}
