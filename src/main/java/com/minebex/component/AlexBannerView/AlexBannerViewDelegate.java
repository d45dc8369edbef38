package com.minebex.component.AlexBannerView;

import android.widget.ImageView;

import java.util.Map;

/**
 * 数据和事件的代理
 */

public interface AlexBannerViewDelegate {
    /* 返回banner的个数*/
    int getBannerCount();

    /* 获取Banner的信息 */
    Map<String, String> getBannerInfo(int bannerIndex);

    /* 加载图片 */
    void doLoadImage(String imageUrl, ImageView imageView);

    /* 点击banner */
    void didBannerClicked(int bannerIndex);
}
