package com.solvobex.solvobex;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.utils.BitmapCache;
import com.solvobex.solvobex.utils.WXCReference;

public class WXCityApplication extends Application {

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;                   // 加载头像等小图片的工具
    private Picasso mPicasso;                           // 加载点击后显示的大图片的工具

    public static Context applicationContext;           // 应用的上下文

    private static WXCityApplication instance;

    private UserItem mCurrentUser;                      // 当前登录的用户

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = this;
        instance = this;
        WXCReference.instance().setAppContext(this);
        mPicasso = Picasso.with(this);
        mRequestQueue = Volley.newRequestQueue(this);
        mImageLoader=new ImageLoader(mRequestQueue,new BitmapCache());
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getSmallImageLoader() {
        return mImageLoader;
    }

    public Picasso getBigImageLoader() {
        return mPicasso;
    }

    public static WXCityApplication getInstance() {
        return instance;
    }

    public UserItem currentUser() {
        return mCurrentUser;
    }

    public void setCurrentUser(UserItem user) {
        mCurrentUser = user;
    }

}
