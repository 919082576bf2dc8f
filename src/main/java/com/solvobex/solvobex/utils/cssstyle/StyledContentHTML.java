package com.solvobex.solvobex.utils.cssstyle;

import android.content.Context;

/**
 * 给正文套上应用自己的样式，并让正文中的图片点击后交给AndroidWXC显示
 */
public class StyledContentHTML {

    private static final String HEAD = "<html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
            + "<style>body{margin:10px;color:#333;line-height:1.6;word-wrap:break-word;}"
            + "p{margin:0 0 10px 0;}img{display:block;max-width:100%;height:auto;margin:5px auto;}"
            + "a{color:#1a6bb5;text-decoration:none;}</style>"
            + "</head><body>";

    private static final String TAIL = "<script>"
            + "(function(){var imgs=document.getElementsByTagName('img');var urls=[];"
            + "for(var i=0;i<imgs.length;i++){urls.push(imgs[i].src);}"
            + "for(var j=0;j<imgs.length;j++){(function(n){imgs[n].onclick=function(){"
            + "AndroidWXC.showImages(String(n),urls.join(';'));};})(j);}})();"
            + "</script></body></html>";

    public static String html(Context context, String body) {
        return HEAD + body + TAIL;
    }
}
