/*
 * Builds random strings of digits and ASCII letters, drawing each character from one SecureRandom
 * shared by all calls.
 */
package com.app.common;

import android.support.annotation.NonNull;

import java.security.SecureRandom;

public class RandomNumberGenerator {

	private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static SecureRandom rnd = new SecureRandom();
	public static int LENGTH_8 = 8;
	private String TAG = "RandomNumberGenerator";
	
	public RandomNumberGenerator() {
		
	}
	
	/**
	 * Each of the length characters is picked independently via nextInt(62) from AB, so
	 * random(LENGTH_8) returns 8 characters; 0 gives an empty string and a negative length makes
	 * the StringBuilder constructor throw.
	 */
	@NonNull
	public static String random(int length) {
	    StringBuilder sb = new StringBuilder(length);
	    for( int i = 0; i < length; i++ ) 
	        sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
	    return sb.toString();
	}
}
