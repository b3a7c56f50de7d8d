/*
 * Short codes stored in EESButton.type; UploadButton sets audio or video after a media upload.
 */
package com.prideren.common;

public class EESButtonType {
    public final static String text = "Txt";
    public final static String picture = "Pic";
    public final static String audio = "Aud";
    public final static String video = "Vid";
}
