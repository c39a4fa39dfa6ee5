package com.dorriza.common;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeUtil {

    public static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the text after the last dot counts, in lower case: "Report.PDF" gives "pdf" and
        // "a.tar.gz" gives "gz". A name with no dot looks up an empty extension.
        String extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType == null ? "*/*" : mimeType;
    }
}
