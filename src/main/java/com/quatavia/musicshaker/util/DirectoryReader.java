/*
 * Walks a directory tree depth-first and returns every file reached. The filter is applied to each
 * directory's entries, so rejected subdirectories are not entered, while the root itself is never
 * filtered.
 */
package com.quatavia.musicshaker.util;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;

class DirectoryReader {
  private static LinkedList<File> res;
  private static void Process(File aFile, FileFilter filter) {
 
    if(aFile.isFile())
      res.add(aFile);
    else if(aFile.isDirectory()){
      File[] listOfFiles = aFile.listFiles(filter);
      if(listOfFiles!=null) {
        for(int i = 0; i < listOfFiles.length; i++)
          Process(listOfFiles[i], filter);
      } else {
        System.out.println(" [ACCESS DENIED]");
      }
    } 
  }
  
  public static LinkedList<File> getFileList(File root, FileFilter filter){
	  res = new LinkedList<File>();
	  Process(root,filter);
	  return res;
  }
}
