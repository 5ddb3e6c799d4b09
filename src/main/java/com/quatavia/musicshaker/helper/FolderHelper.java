/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.quatavia.musicshaker.helper;

class FolderHelper {

}
