/*
 * Package-private class declaring one static void method that takes an artist name.
 */
package com.quatavia.musicshaker.helper;

class UriBuilder {
	
	public static void getArtistContentUri(String artistName ) {
	}
	
}
