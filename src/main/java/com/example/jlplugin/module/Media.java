package com.example.jlplugin.module;

import androidx.appcompat.app.AppCompatActivity;

import com.example.jlplugin.module.entity.MediaFile;
import com.example.jlplugin.module.utils.FileService;

import java.util.ArrayList;
import java.util.List;

public class Media extends AppCompatActivity {


    public List<MediaFile> getFiles() {
        List<MediaFile>list=new ArrayList<>();
        list=FileService.getImages(this);
        return list;
    }
}
