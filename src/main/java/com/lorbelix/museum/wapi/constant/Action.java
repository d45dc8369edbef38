package com.lorbelix.museum.wapi.constant;

/**
 * 界面跳转key
 */

public class Action {
  /**
   * These values are jump keys, so each must stay unique. 1000 is startup, 201x are account
   * screens, 30xx are content sections, and 5000 is lookup by code.
   */
  public static final int GET_START_PIC=1000;//获得开屏后启动页的图片和文字
  public static final int LOGIN=2010;//登录
  public static final int REGISTER=2011;//注册
  public static final int RESET_PWD=2012;//重置密码
  public static final int CHANGE_PWD=2013;//修改密码
  public static final int VERIFY=2014;//校验验证码
  public static final int ABOUT=2015;//关于
  public static final int UPGRADE=2016;//检查更新


  public static final int ZJNB=3010;//专家顾问
  public static final int ZJNB_DETAIL=3011;//专家顾问详情
  public static final int ZXGG=3020;//最新公告
  public static final int ZXGG_DETAIL=3021;//最新公告详情

  /**
   * Declared out of numeric order. 3030 to 3034 interleave three sections, so check all five
   * before adding a code here.
   */
  public static final int LCFB=3032;//历次发布
  public static final int LCFB_DETAIL=3034;//历次发布详情
  public static final int TJLX=3031;//推荐路线
  public static final int ZTFB=3030;//专题发布
  public static final int ZTFB_DETAIL=3033;//专题发布详情
  public static final int HDJL=3060;//互动交流
  public static final int HDJL_ADD_MSG=3061;//提交留言
  public static final int GGFW_CATEGORY=3050;//公共服务栏目
  public static final int GGFW_DETAIL=3051;//公共服务详情
public static final int CGYY=3040;//场馆预约
  public static final int GCWW_CATEGORY=3070;//国传文物栏目
  public static final int GCWW_DATA_LIST=3071;//国传文物文物列表
  public static final int GCWW_DETAIL=3072;//国传文物详情
  public static final int GET_DATA_LIST=3001;//获得通用datalist
  public static final int SHOW_DETAIL_BY_CODE=5000;//根据代码显示详情
}
