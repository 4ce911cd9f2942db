/*
 * Stores and reads byte files in a subdirectory of the app's cache directory, named after the
 * app's package. Every method rebuilds that directory path from the canonical cache root, so no
 * handles or other state are kept between calls. A missing directory or file yields null or false
 * instead of an exception, while save and load pass other I/O errors on.
 */
package com.calrinex;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class FileCache {
    private Context context;
    private File cacheRoot;

    public FileCache(Context context){
        this.context = context;
        cacheRoot = context.getCacheDir();
    }

    /**
     * Returns where the file would be without checking that the file exists. It gives null only
     * when the package directory is missing or the path cannot be resolved.
     */
    public String getPath(String fileName){
        try{
            File root = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());
            if(!root.exists()){
                Log.d("Calrinex", "no cache dir");
                return null;
            }

            File file = new File(root.getCanonicalPath() + File.separator + fileName);
            return file.getAbsolutePath();
        }catch(IOException e){
            Log.e("Calrinex", e.toString(), e);
            return null;
        }
    }

    public void save(String fileName, byte[] data) throws IOException{
        File root = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());

        if(!root.exists()){
            // A failed mkdirs is only logged; the FileOutputStream below then fails with an
            // IOException that reaches the caller.
            final boolean result = root.mkdirs();
            if(!result){
                Log.d("Calrinex", "fail to mkdirs");
            }
        }

        File file = new File(root.getCanonicalPath() + File.separator + fileName);

        FileOutputStream os = null;
        try{
            // Replaces the contents of any existing file with the same name.
            os = new FileOutputStream(file);
            os.write(data);
        }finally{
            if(os != null) os.close();
        }
    }

    public byte[] load(String fileName) throws IOException {
        File root = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());
        if(!root.exists()){
            Log.d("Calrinex", "no cache dir");
            return null;
        }

        File file = new File(root.getCanonicalPath() + File.separator + fileName);
        if(!file.exists()){
            Log.d("Calrinex", "no cache file");
            return null;
        }

        InputStream in = null;
        ByteArrayOutputStream out = null;
        try{
            in = new FileInputStream(file);
            out = new ByteArrayOutputStream();
            // Reads in 8 KiB chunks until read returns -1, so files of any length are collected;
            // an empty file yields an empty array, not null.
            byte[] buffer = new byte[8 * 1024];
            int n = 0;
            while((n = in.read(buffer)) != -1){
                out.write(buffer, 0, n);
            }
            byte[] data = out.toByteArray();
            return data;
        }finally{
            if(in != null) in.close();
            if(out != null) out.close();
        }
    }

    public boolean exists(String fileName){
        try{
            File root = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());
            if(!root.exists()){
                return false;
            }

            File file = new File(root.getCanonicalPath() + File.separator + fileName);
            if(!file.exists()){
                return false;
            }
        }catch(IOException e){
            // A path that cannot be resolved counts as absent.
            Log.e("Calrinex", e.toString(), e);
            return false;
        }

        return true;
    }

    public void delete(String fileName){
        try{
            // Reads the cache directory again here instead of using the field; the result of
            // file.delete() is not checked.
            File cacheRoot = context.getCacheDir();

            File root = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());
            if(!root.exists()){
                return;
            }

            File file = new File(root.getCanonicalPath() + File.separator + fileName);
            if(!file.exists()){
                return;
            }

            file.delete();
        }catch(IOException e){
            Log.e("Calrinex", e.toString(), e);
        }
    }
}
