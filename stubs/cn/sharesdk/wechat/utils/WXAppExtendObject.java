package cn.sharesdk.wechat.utils;

/**
 * Stand-in for ShareSDK's WXAppExtendObject: app-extend media of a WeChat message.
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
}
