/*
 * Wraps an article body in a fixed HTML page with the app's styles and a script that makes each
 * image tappable. A tap calls AndroidWXC.showImages with the image's index and all image srcs
 * joined by semicolons; for example, a tap on the third of a, b and c passes "2" and "a;b;c". The
 * Content-Security-Policy in HEAD allows only a script whose SHA-256 hash matches SCRIPT. TAIL
 * embeds exactly that string, so both are built from the same constant and any edit to SCRIPT
 * updates its hash too.
 */
package com.solvobex.solvobex.utils.cssstyle;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 给正文套上应用自己的样式，并让正文中的图片点击后交给AndroidWXC显示。
 * 正文由作者填写：页面只许运行下面这段应用自己的脚本，正文里的脚本不会运行，也就碰不到AndroidWXC
 */
public class StyledContentHTML {

    /**
     * The inner function captures each index n separately, so every image's handler passes its own
     * position rather than the loop's final value.
     */
    private static final String SCRIPT = "(function(){var imgs=document.getElementsByTagName('img');var urls=[];"
            + "for(var i=0;i<imgs.length;i++){urls.push(imgs[i].src);}"
            + "for(var j=0;j<imgs.length;j++){(function(n){imgs[n].onclick=function(){"
            + "AndroidWXC.showImages(String(n),urls.join(';'));};})(j);}})();";

    /**
     * The hash is computed once when the class loads, from the exact bytes of SCRIPT, and goes
     * into a script-src 'sha256-…' source.
     */
    private static final String HEAD = "<html><head>"
            + "<meta http-equiv=\"Content-Security-Policy\" content=\"script-src 'sha256-" + sha256(SCRIPT) + "'\"/>"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
            + "<style>body{margin:10px;color:#333;line-height:1.6;word-wrap:break-word;}"
            + "p{margin:0 0 10px 0;}img{display:block;max-width:100%;height:auto;margin:5px auto;}"
            + "a{color:#1a6bb5;text-decoration:none;}</style>"
            + "</head><body>";

    /**
     * The script runs at the end of the body, so every img in the body already exists when it
     * collects them.
     */
    private static final String TAIL = "<script>" + SCRIPT + "</script></body></html>";

    public static String html(Context context, String body) {
        return HEAD + body + TAIL;
    }

    /**
     * This gives the standard base64 SHA-256 digest of the UTF-8 bytes with no line breaks, as a
     * CSP hash source requires; a JVM without SHA-256 fails here when the class loads.
     */
    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
