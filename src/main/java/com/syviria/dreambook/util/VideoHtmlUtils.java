/*
 * Wraps a matching remote .mp4 address in a small HTML page with a full-width video player and
 * writes the page as video.html in the book's folder under APP_ROOT_PATH. The method returns that
 * local path in place of the raw link. Addresses that fail the host, suffix or no-query test come
 * back unchanged.
 */
package com.syviria.dreambook.util;

import com.syviria.dreambook.constant.MXRConstant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoHtmlUtils {

    /**
     * 生成视屏播放的html网页，并把最终生成的的网页保存到书的根目录
     * 
     * @param bookId
     * @param url
     * @return 生成网页的路径，不符合条件时返回原url
     */
    public static String createVideoHtml(String bookId, String url) {
        String htmlUrl = url;
        // All three checks must pass, so an address carrying any ? is left as is.
        if (url.contains("video-host.example") && url.endsWith(".mp4") && !url.contains("?")) {
            String html = "<!DOCTYPE html>\n"
                    + "<html>\n"
                    + "    <head>\n"
                    + "        <title></title>\n"
                    + "        <meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no,minimum-scale=1.0,maximum-scale=1.0\">\n"
                    + "    </head>\n"
                    + "    <body style=\"margin: 0;padding: 0;background-color: black;\">\n"
                    + "        <video id=\"video\" style=\"width: 100%;\" src=\"dreambook_video\" controls=\"controls\"></video>\n"
                    + "        <script>\n"
                    + "            var video = document.getElementById(\"video\");\n"
                    + "            var h = video.offsetHeight;\n"
                    + "            var dh = window.screen.availHeight;\n"
                    + "            var hei = (dh-h)/2-100;\n"
                    + "            video.style.marginTop = hei+\"px\";\n" + "        </script>\n" + "    </body>\n"
                    + "</html>";
            // The placeholder in the src attribute is replaced with the real address. The page
            // script then pushes the player down by half the free screen height minus 100 px.
            html = html.replace("dreambook_video", url);
            htmlUrl = MXRConstant.APP_ROOT_PATH + bookId + File.separator + "video.html";

            FileOutputStream outputStream = null;
            try {
                // Any earlier page is removed first. If writing fails, the error is only printed
                // and the page path is still returned.
                FileUtils.deleteFilePath(htmlUrl);
                outputStream = new FileOutputStream(htmlUrl);
                // getBytes uses the platform default charset.
                outputStream.write(html.getBytes());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return htmlUrl;
    }
}
