/*
 * Reads the MediaStore image, audio and video tables newest first and copies each row's columns,
 * read as strings, into MediaFile entries. Added times go through DateUtil.timeStamp2Date. It also
 * loads an image file into a Bitmap, either at full size or scaled so its shorter side is 100
 * pixels. Each query passes a null projection, so all columns come back, and getColumnIndexOrThrow
 * throws IllegalArgumentException for any column a table lacks.
 */
package com.example.jlplugin.module.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.example.jlplugin.module.entity.MediaFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileService {
    /**
     * 取SD卡中相机拍摄的图片
     */
    public static List<MediaFile> getImages(Context c, int limit) {

        // Returns at most limit images, newest first, whose path contains the DCIM/Camera folder
        // of public external storage. A limit of 0 or less yields an empty list.
        List<MediaFile> flist = new ArrayList<>();
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separatorChar + "Camera" + File.separatorChar;
        ContentResolver mContentResolver = c.getContentResolver();

        Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "DATE_ADDED desc");
        // i is one more than the number of images kept and grows only on a path match. With limit
        // 2, the second match makes i 3 and the loop stops, however many rows remain.
        int i=1;
        while (mCursor.moveToNext()&&i<=limit) {
            String name = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
            String addTime = DateUtil.timeStamp2Date(mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)), "yyyy-MM-dd HH:mm:ss");
            String filepath = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            String fileSize = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
            // Here type holds the MEDIA_TYPE column, not the MIME type the other list methods
            // store.
            String type = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));
            String width = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
            String height = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));

            // This is a substring test, so files in subfolders of the Camera folder also match.
            if (filepath.indexOf(path) != -1) {

                MediaFile item = new MediaFile();
                item.setAddTime(addTime);
                item.setType(type);
                item.setName(name);
                item.setPath(filepath);
                item.setSize(fileSize);
                item.setHeight(height);
                item.setWidth(width);
                flist.add(item);
                i+=1;
            }

        }
        mCursor.close();
        return flist;


    }

    /**
     * Lists every image in the external images table, newest first by DATE_ADDED, with no path
     * filter or limit.
     */
    public static List<MediaFile> getImages(Context c) {

        List<MediaFile> flist = new ArrayList<>();

        ContentResolver mContentResolver = c.getContentResolver();

        Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "DATE_ADDED desc");

        while (mCursor.moveToNext()) {
            String name = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
            // DATE_ADDED is in seconds, as timeStamp2Date expects; a null value becomes the empty
            // string.
            String addTime = DateUtil.timeStamp2Date(mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)), "yyyy-MM-dd HH:mm:ss");
            String filepath = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            String fileSize = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
            String type = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
            String width = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
            String height = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));

                MediaFile item = new MediaFile();
                item.setAddTime(addTime);
                item.setType(type);
                item.setName(name);
                item.setPath(filepath);
                item.setSize(fileSize);
                item.setHeight(height);
                item.setWidth(width);
                flist.add(item);

        }
        mCursor.close();
        return flist;


    }
    // 获取音频信息
    public static List<MediaFile> getAudio(Context c) {
        // Audio rows carry artist and duration instead of width and height; duration is copied as
        // the raw column string.
        List<MediaFile> result = new ArrayList<>();
        // 获取音频文件Uri
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = c.getContentResolver().query(uri, null, null, null, "DATE_ADDED desc");

        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
            String addTime = DateUtil.timeStamp2Date(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)), "yyyy-MM-dd HH:mm:ss");
            String filepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            String fileSize = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
            String type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
            String singer = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
            String duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

            MediaFile item = new MediaFile();
            item.setAddTime(addTime);
            item.setType(type);
            item.setName(name);
            item.setPath(filepath);
            item.setSize(fileSize);
            item.setSinger(singer);
            item.setDuration(duration);
            result.add(item);
        }
        cursor.close();
        return result;
    }
    // 获取视频信息
    public static List<MediaFile> getVideo(Context c) {
        // Video rows combine the width and height of images with the duration of audio rows.
        List<MediaFile> result = new ArrayList<>();
        // 获取视频文件Uri
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = c.getContentResolver().query(uri, null, null, null, "DATE_ADDED desc");

        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
            String addTime = DateUtil.timeStamp2Date(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)), "yyyy-MM-dd HH:mm:ss");
            String filepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            String fileSize = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
            String type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
            String width = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
            String height = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
            String duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));


            MediaFile item = new MediaFile();
            item.setAddTime(addTime);
            item.setType(type);
            item.setName(name);
            item.setPath(filepath);
            item.setSize(fileSize);
            item.setHeight(height);
            item.setWidth(width);
            item.setDuration(duration);
            result.add(item);
        }
        cursor.close();
        return result;
    }


    /**
     *
     * @param path 图片路径
     * @return Bitmap 原图
     */
    public static Bitmap getImageBitmapSource(String path) {
        // Decodes the file at full size and closes the stream either way. Returns null when
        // opening fails or BitmapFactory cannot decode the data.
        Bitmap bitmap=null;
        FileInputStream inputStream=null;
        try {
            inputStream=new FileInputStream(path);
            bitmap=BitmapFactory.decodeStream(inputStream);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
    /**
     * Scales the decoded image so the shorter side becomes 100 pixels and the longer side keeps
     * the ratio, truncated to an int. For 400x300, newWidth is (int)(400*100/300f) = 133 and
     * newHeight is 100, giving scales 0.3325 and about 0.333. A square image becomes 100x100. If
     * decoding yields null, getWidth throws, the exception is caught and null is returned.
     */
    public static Bitmap getImageBitmap(String path) {
        Bitmap bitmap=null;
        FileInputStream inputStream=null;
        try {
            inputStream=new FileInputStream(path);
            bitmap=BitmapFactory.decodeStream(inputStream);

            int width=bitmap.getWidth();
            int height=bitmap.getHeight();
            // 设置想要的大小：短边缩放到100，长边按比例取整
            int newWidth=100;
            int newHeight=100;
            // Width at least equal to height means height is the shorter side and stays at 100, so
            // ties land here.
            if (width>=height){
                newWidth = (int) (width * ((float) newHeight / height));
            }else{
                newHeight = (int) (height * ((float) newWidth / width));
            }

            // 计算缩放比例
            float scaleWidth = ((float) newWidth) / width;
            // Separate x and y scales map the source onto newWidth by newHeight, rather than using
            // one shared ratio.
            float scaleHeight = ((float) newHeight) / height;
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            // createBitmap applies this matrix with filtering to the whole source area.
            matrix.postScale(scaleWidth, scaleHeight);
            // 得到新的图片
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, true);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
