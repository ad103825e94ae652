package com.bravivo.clovitekaudio.utils;

import com.bravivo.clovitekaudio.TheApplication;

import java.io.File;

public class FileUtils {

    /**
     * @return the stream log file in the app's files folder
     */
    public static File createLogFile() {
        return new File(TheApplication.getInstance().getFilesDir(), "stream.log");
    }
}
