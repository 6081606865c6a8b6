/*
 * Reports a file's size in bytes, returning 0 instead of failing when the file is absent or cannot
 * be read.
 */
package com.example.installer;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileSizeUtil {
	
	//size of the file; when it is missing, creates the GfamilyMark folder and returns 0
	 private static  int sizeOfFile(File f) throws IOException{
         FileInputStream fis = null;
         int s=0;
         Log.i("TAG","==============directory="+f);
         if(f.exists()){
        
         fis = new FileInputStream(f);
         
         // For a freshly opened local file, available() is the number of bytes in it.
         s=fis.available();
         fis.close();
         Log.v("TAG", "s="+s+"filename="+f.getName());
         }else{
        	 // A missing file also makes sure the GfamilyMark folder exists; mkdir creates only
        	 // that last folder level.
        	 String root = Environment.getExternalStorageDirectory().getAbsolutePath()+"/GfamilyMark";
     		
     		File folder = new File(root);
     	    if (!folder.exists()) {//文件夹不存在，创建一个新的
     	     folder.mkdir();
     	    }
         }
         return s;

 }
	public static int getFileSize(String fullpath){
		int compeleteSize=0;
		File f=new File(fullpath);
		try {
			compeleteSize=sizeOfFile(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v("TAG","compeleteSize====="+compeleteSize);
		return compeleteSize;
		
	}
}
