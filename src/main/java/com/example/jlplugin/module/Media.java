/*
 * Activity whose getFiles returns every image MediaStore lists, newest first, through
 * FileService.getImages(Context).
 */
package com.example.jlplugin.module;

import androidx.appcompat.app.AppCompatActivity;

import com.example.jlplugin.module.entity.MediaFile;
import com.example.jlplugin.module.utils.FileService;

import java.util.List;

public class Media extends AppCompatActivity {


    public List<MediaFile> getFiles() {
        return FileService.getImages(this);
    }
}
